package com.zennotor.igneous.project;

import android.content.Context;

import app.format.CodeFormatter;
import app.io.FileUtils;
import app.io.LocalizedStrings;
import app.ui.TemplateHelper;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.addons.AddonManager;
import com.zennotor.igneous.addons.maven.MavenHelper;
import com.zennotor.igneous.project.exception.ProjectCreationFailedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import settings.Prefs;

import static app.io.LocalizedStrings.backslash;

/**
 * A project built by Maven (the add-on 3). Sources are under the Maven source folder; the jars
 * the pom depends on are copied by Maven to target/dependency and shown under a dependency node.
 * Its run configuration (goal, profile, flags) is kept in the preferences under the project's
 * prefix.
 */
public class MavenProject extends StructuredProject {

  private String group, artifact;

  public MavenProject(String path) {
    super(path);
  }

  public MavenProject(String path, String group, String artifact) {
    super(path);
    this.group = group;
    this.artifact = artifact;
  }

  @Override
  public String getSourceDirName() {
    return BaseActivity.appContext.getString(R.string.project_src_maven);
  }

  @Override
  public Directory getSourceDirectory() {
    return findDescendant(Directory.class, path + backslash + getSourceDirName());
  }

  /**
   * Writes the pom and the main class of a new project (once the group is known), then lets Maven
   * copy the dependencies. The project is returned scanned.
   */
  public Project importProject() throws ProjectCreationFailedException, InterruptedException {
    try {
      if (group != null && artifact != null) {
        createProjectFiles();
      }
    } catch (IOException e) {
      throw new ProjectCreationFailedException(getName());
    }
    if (runMaven() != 0) {
      throw new ProjectCreationFailedException(getName());
    }
    return new ProjectScanner(ProjectProperties.workspace).scanProject(this);
  }

  public void build() {
    try {
      runMaven();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return;
    }
    prepare();
  }

  /**
   * Runs the dependency goal in the project folder and waits for it: the exit code, -1 when Maven
   * could not start.
   */
  private int runMaven() throws InterruptedException {
    Process process = MavenHelper.install(new String[]{BaseActivity.appContext
        .getString(R.string.misc_maven_copy_dependencies)}, path, false, true);
    return process == null ? -1 : process.waitFor();
  }

  private void createProjectFiles() throws IOException {
    Context context = BaseActivity.appContext;
    String sourcePath = path + backslash + getSourceDirName() + backslash
        + group.replaceAll("\\.", backslash);
    FileUtils.fileOf(sourcePath).mkdirs();
    java.io.File appFile = FileUtils.fileOf(sourcePath + backslash + "App.java");
    if (appFile.createNewFile()) {
      String javaCode = TemplateHelper.buildFileTemplate(
          group.replaceAll("\\.", backslash) + backslash + "App", 13);
      String formattedCode = null;
      try {
        formattedCode = CodeFormatter.format(javaCode);
      } catch (Exception ignore) {
      }
      FileUtils.writeFile(appFile, formattedCode != null ? formattedCode : javaCode);
    }
    java.io.File pomFile = FileUtils.fileOf(path + backslash
        + context.getString(R.string.project_maven_pom));
    if (pomFile.createNewFile()) {
      FileUtils.writeFile(pomFile, context.getString(R.string.template_maven_pom)
          .replace("%g", group).replace("%a", artifact));
    }
  }

  /**
   * Shows the copied dependencies under the dependency node, replacing the one of an earlier call.
   */
  public void prepare() {
    String dependencyPath = getDependencyPath();
    removeChild(dependencyPath);
    List<java.io.File> files = getDependencyFiles();
    if (files.isEmpty()) {
      return;
    }
    Directory dependencies = new Directory(dependencyPath, Directory.Kind.LIBRARY);
    for (java.io.File file : files) {
      ProjectScanner.addFile(file, dependencies, null, null);
    }
    addChild(dependencies);
  }

  public List<java.io.File> getDependencyFiles() {
    java.io.File[] files = FileUtils.fileOf(path + backslash
        + BaseActivity.appContext.getString(R.string.misc_maven_dependency_folder)).listFiles(
        file -> file.getName().endsWith(BaseActivity.appContext.getString(R.string.compiler_jar_extension)));
    if (files == null) {
      return new ArrayList<>();
    }
    Arrays.sort(files);
    return new ArrayList<>(Arrays.asList(files));
  }

  public final String getDependencyPath() {
    return path + backslash + BaseActivity.appContext.getString(R.string.project_maven_dependency);
  }

  /**
   * The dependency node or one of the files under it.
   */
  public boolean isDependencyPath(String path) {
    if (path.equals(getDependencyPath())) {
      return true;
    }
    for (java.io.File file : getDependencyFiles()) {
      if (file.getAbsolutePath().equals(path)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Dependencies are added to the pom, so it must be there.
   */
  public boolean hasDependencySupport() {
    return hasMavenPom(path);
  }

  /**
   * True when the run configuration chose Maven and the add-on is active.
   */
  public boolean isMavenEnabled() {
    return AddonManager.isAddonActive(3) && Prefs.getPrefs().getBoolean(getProperties().getPrefix()
        + LocalizedStrings.underscore + BaseActivity.appContext.getString(R.string.misc_maven), false);
  }

  public String getGoalKey() {
    return getMavenKey("goal");
  }

  public String getProfileKey() {
    return getMavenKey("profile");
  }

  public String getOfflineKey() {
    return getMavenKey("offline");
  }

  public String getNonRecursiveKey() {
    return getMavenKey("non_recursive");
  }

  public String getDebugKey() {
    return getMavenKey("debug");
  }

  private String getMavenKey(String name) {
    return getProperties().getPrefix() + LocalizedStrings.underscore
        + BaseActivity.appContext.getString(R.string.misc_maven) + LocalizedStrings.underscore + name;
  }
}
