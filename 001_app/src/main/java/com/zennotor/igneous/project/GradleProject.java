/*
 * Adds Gradle structure to a project. Until attachInternalProject supplies a
 * GradleInternalProject, source, binary and display lookups fall back to inherited behaviour. Once
 * attached, the first module decides two things: the source directory, which is its first source
 * folder whose absolute path ends in java, and the build folder used as the binary path. The
 * source path relative to the project root is then cached. createProjectFiles lays out a new
 * project on disk: a package folder built from the group, an App.java from a template, and build
 * and settings scripts filled from string templates.
 */
package com.zennotor.igneous.project;

import android.content.Context;

import app.format.CodeFormatter;
import app.io.FileUtils;
import app.ui.TemplateHelper;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.gradle.project.GradleInternalProject;
import com.zennotor.igneous.gradle.project.SourceDirectory;
import com.zennotor.igneous.project.exception.ProjectCreationFailedException;

import java.io.IOException;

import static app.io.LocalizedStrings.backslash;

public class GradleProject extends StructuredProject {
  /* Internal Gradle project model, set through attachInternalProject. */
  private GradleInternalProject internalProject;

  /* Cached from the internal project when it is attached. */
  private String binaryDirPath;
  private String sourceDirLocalPath;

  /**
   * Set only by the four-argument constructor; createProjectFiles needs all three.
   */
  private String group, artifact, version;

  public GradleProject(String path) {
    super(path);
  }

  public GradleProject(String path, String group, String artifact, String version) {
    super(path);
    this.group = group;
    this.artifact = artifact;
    this.version = version;
  }

  @Override
  public Directory getSourceDirectory() {
    // Only the first module is consulted. With no internal project or no source folders, this
    // defers to the inherited lookup. With folders present but none ending in java, such as only
    // /p/src/main/resources, it returns null instead.
    if (internalProject != null && !internalProject.modules.isEmpty()
        && !internalProject.modules.get(0).sourceDirectories.isEmpty()) {
      SourceDirectory target = null;
      for (SourceDirectory sourceDirectory : internalProject.modules.get(0).sourceDirectories) {
        if (sourceDirectory.directory.getAbsolutePath().endsWith("java")) {
          target = sourceDirectory;
          break;
        }
      }
      if (target != null) {
        // Gives the tree node with that absolute path, or null if the tree does not yet hold it.
        return findDescendant(Directory.class, target.directory.getAbsolutePath());
      }
    } else {
      return super.getSourceDirectory();
    }
    return null;
  }

  @Override
  public String getSourceDirName() {
    // Prefers the value cached by attachInternalProject over recomputing it.
    if (sourceDirLocalPath != null) {
      return sourceDirLocalPath;
    }
    return getSourceDirRelativePath();
  }

  @Override
  public boolean isInSourceTree(Element element) {
    // Only elements strictly below the project folder go on to the inherited check.
    if (!element.path.startsWith(project.path + "/")) {
      return false;
    }
    return super.isInSourceTree(element);
  }

  public Project createProjectFiles() throws ProjectCreationFailedException, IOException {
    Context context = BaseActivity.appContext;
    if (group != null && artifact != null && version != null) {
      // Group dots become the backslash separator string, so group com.example yields folders com
      // and example under the Maven source folder.
      String path = this.path + backslash + context.getString(R.string.project_src_maven)
          + backslash + group.replaceAll("\\.", backslash);
      // mkdirs is false when the folders already exist, which leads to
      // ProjectCreationFailedException below.
      if (FileUtils.fileOf(path).mkdirs()) {
        java.io.File appFile = FileUtils.fileOf(path + backslash + "App.java");
        // An existing App.java, build file or settings file is kept unchanged, because
        // createNewFile returns false for it.
        if (appFile.createNewFile()) {
          String javaCode = TemplateHelper.buildFileTemplate(
              group.replaceAll("\\.", backslash) + backslash + "App",
              13);
          String formattedCode = null;
          try {
            // Formatter errors are ignored and the unformatted template is written.
            formattedCode = CodeFormatter.format(javaCode);
          } catch (Exception ignore) {
          }
          FileUtils.writeFile(appFile, formattedCode != null ? formattedCode : javaCode);
        }
        java.io.File buildFile = FileUtils.fileOf(this.path + backslash
            + context.getString(R.string.project_gradle_file));
        if (buildFile.createNewFile()) {
          String buildScript = context.getString(R.string.template_gradle_build)
              .replace("%g", group).replace("%v", version);
          FileUtils.writeFile(buildFile, buildScript);
        }
        java.io.File settingsFile = FileUtils.fileOf(this.path + backslash
            + context.getString(R.string.project_gradle_settings_file));
        if (settingsFile.createNewFile()) {
          String settingsScript = context.getString(R.string.template_gradle_settings)
              .replace("%a", artifact);
          FileUtils.writeFile(settingsFile, settingsScript);
        }
        return this;
      }
    }
    // Reached when group, artifact or version is null, or when the package folders could not be
    // made.
    throw new ProjectCreationFailedException(getName());
  }

  public GradleInternalProject getInternalProject() {
    return internalProject;
  }

  /**
   * Calls super.getSourceDirName rather than the override. The override itself calls this method
   * when nothing is cached, so the two never loop.
   */
  public final String getSourceDirRelativePath() {
    Directory dir = getSourceDirectory();
    if (dir != null) {
      return dir.getPath().substring(project.path.length() + 1);
    }
    return super.getSourceDirName();
  }

  /**
   * Requires a non-null argument. The build folder is created if absent, with the mkdir result
   * ignored. The source path is cached only after internalProject is set, so getSourceDirectory
   * already uses the module.
   */
  public void attachInternalProject(GradleInternalProject internalProject) {
    this.internalProject = internalProject;
    if (!internalProject.modules.isEmpty()) {
      java.io.File build = internalProject.modules.get(0).build;
      build.mkdir();
      binaryDirPath = build.getAbsolutePath();
    }
    sourceDirLocalPath = getSourceDirRelativePath();
  }



  @Override
  public String getDisplayPath() {
    // Uses a plain prefix test without a trailing '/', looser than the base check it delegates to.
    if (!path.startsWith(project.path)) {
      return path;
    }
    return super.getDisplayPath();
  }

  @Override
  public String getRootRelativePath() {
    if (!path.equals(project.path) && !path.startsWith(project.path + "/")) {
      return path;
    }
    return super.getRootRelativePath();
  }

  @Override
  public String getBinPath() {
    // Stays null until attachInternalProject sees a module, so the inherited bin path applies
    // until then.
    if (binaryDirPath == null) {
      return super.getBinPath();
    }
    return binaryDirPath;
  }
}
