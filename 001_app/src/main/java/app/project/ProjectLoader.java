/*
 * Loads a project for the main activity, on a background thread. Gradle projects are first built
 * by launching OutputActivity. The thread then polls the shared cancelled flag until that work
 * signals it is done, and reads a serialized GradleInternalProject from a file under the app root
 * directory. That internal model is attached to the project before it is opened through the
 * manager. Other projects are opened by name, or by the name saved in ProjectPrefs when none is
 * given.
 */
package app.project;

import android.content.Intent;

import app.io.FileUtils;

import com.zennotor.igneous.OutputActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.gradle.project.GradleInternalProject;
import com.zennotor.igneous.project.GradleProject;
import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.project.StructuredProject;
import com.zennotor.igneous.project.exception.ProjectCreationFailedException;
import com.zennotor.igneous.project.exception.ProjectNotFoundException;
import com.zennotor.igneous.screen.main.MainActivity;
import com.zennotor.igneous.util.StoragePermissionNotGrantedException;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import app.ui.ProjectPrefs;
import core.AppDirs;

import classmodel.ProjectSession;
import classmodel.TaskRunner;

/**
 * Task to be executed to start the project loading.
 */
public final class ProjectLoader implements TaskRunner.Task<Project> {
  /**
   * Used to start OutputActivity and to read the bundle key strings.
   */
  public final androidx.appcompat.app.AppCompatActivity callback;
  /**
   * Serves as a completion signal: the wait loop ends when other code sets it to true, and
   * loadProject then sets it back to false for the next load.
   */
  public final AtomicBoolean cancelled;
  /**
   * Null means the project stored in ProjectPrefs is loaded.
   */
  public final String projectName;

  public ProjectLoader(androidx.appcompat.app.AppCompatActivity callback, AtomicBoolean cancelled) {
    this(callback, cancelled, null);
  }

  public ProjectLoader(androidx.appcompat.app.AppCompatActivity callback, AtomicBoolean cancelled, String projectName) {
    this.callback = callback;
    this.cancelled = cancelled;
    this.projectName = projectName;
  }

  public static Project loadProject(final Project activeProject, final String projectName,
                                    final androidx.appcompat.app.AppCompatActivity callback,
                                    AtomicBoolean cancelled) throws
      ProjectCreationFailedException, ProjectNotFoundException {
    GradleInternalProject internalProject = null;
    // The Gradle path is taken for an active GradleProject, or for a named project with a Gradle
    // file. run passes a null activeProject whenever projectName is set.
    if (activeProject instanceof GradleProject
        || (projectName != null &&
        StructuredProject.hasGradleFile(projectName))) {
      try {
        final String outputFile = AppDirs.getRootDir().getAbsolutePath()
            + "/project-idea";

        // An output file left over from an earlier run is deleted first, so the exists check below
        // only sees output from this build.
        FileUtils.fileOf(outputFile).delete();

        OutputActivity.launchOutput(callback, new Intent(callback, OutputActivity.class)
            .putExtra(callback.getString(R.string.bundle_gradle), true)
            .putExtra(callback.getString(R.string.bundle_return), true)
            .putExtra(callback.getString(R.string.bundle_args), "build_project")
            .putExtra(callback.getString(R.string.bundle_args1), projectName == null ?
                activeProject.getName() : projectName)
            .putExtra(callback.getString(R.string.bundle_args2), false));

        while (!cancelled.get()) { //make sure the thread stays alive while ide is doing stuff
          Thread.sleep(500L);
        }
        // The flag is reset so the next load waits again.
        cancelled.set(false);
        // If no output file was written, the code falls through with no internal project, and the
        // project is opened normally below.
        if (FileUtils.fileOf(outputFile).exists()) {
          try (FileInputStream fileIn = new FileInputStream(outputFile);
               ObjectInputStream objectIn = new ObjectInputStream(fileIn)) {
            internalProject = (GradleInternalProject) objectIn.readObject();
          }
          FileUtils.fileOf(outputFile).delete();
          // With a named project and no active one, the internal project is kept and attached
          // after openProjectAt below. For example, name "demo" is opened and then reopened with
          // the model attached.
          if (activeProject != null) {
            ((GradleProject) activeProject).attachInternalProject(internalProject);
            return ProjectSession.getManager().openProject(activeProject);
          }
        }
      } catch (Throwable e) {
        // Any failure in the Gradle path, including an interruption of sleep or a failed cast of
        // the read object, makes loadProject return null.
        return null;
      }
    }


    Project project;
    // Without a name, the project saved in ProjectPrefs is looked up and activated.
    if (projectName == null) {
      project = MainActivity.projectHolder
          .activateProject(MainActivity.projectHolder
              .getProject(ProjectPrefs.getProject()));
    } else {
      project = MainActivity.projectHolder.openProjectAt(projectName);
    }
    // The project is opened a second time after the internal model is attached, so the manager
    // works with the attached version.
    if (project instanceof GradleProject && internalProject != null) {
      ((GradleProject) project).attachInternalProject(internalProject);
      project = MainActivity.projectHolder.openProject(project);
    }
    return project;
  }

  @Override
  public Project run() {
    try {
      if (false) {
        throw (StoragePermissionNotGrantedException) null;
      }

      // Without a ProjectManager in MainActivity.projectHolder nothing is loaded, and run returns
      // null.
      if (MainActivity.projectHolder != null) {
        return loadProject(projectName == null ? MainActivity.projectHolder.getProject(
            ProjectPrefs.getProject()) :
            null, projectName, callback, cancelled);
      }
    } catch (ProjectNotFoundException | ProjectCreationFailedException | StoragePermissionNotGrantedException e) {

    }
    // Also reached after a not-found, creation or permission exception.
    return null;
  }
}
