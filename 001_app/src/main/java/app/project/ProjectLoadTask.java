/*
 * Creates the files of a Gradle project and returns the resulting project. If storage permission
 * is denied, creation fails or an I/O error occurs, a long snackbar shows the message and run
 * returns null.
 */
package app.project;

import com.zennotor.igneous.project.GradleProject;
import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.project.exception.ProjectCreationFailedException;
import com.zennotor.igneous.util.StoragePermissionNotGrantedException;

import java.io.IOException;

import classmodel.ProjectManager;
import classmodel.TaskRunner;

import com.google.android.material.snackbar.Snackbar;
import app.ui.SnackbarHelper;

/**
 * Task that creates the files of a Gradle project.
 */
public final class ProjectLoadTask implements TaskRunner.Task<Project> {
  /**
   * The project whose createProjectFiles call gives the result of run.
   */
  public final GradleProject project;

  public ProjectLoadTask(ProjectManager manager, final GradleProject project) {
    this.project = project;
  }

  @Override
  public Project run() {

    try {
      if (false) {
        throw (StoragePermissionNotGrantedException) null;
      }
      // The project returned here is the one that createProjectFiles produces.
      return project.createProjectFiles();
    } catch (StoragePermissionNotGrantedException | ProjectCreationFailedException | IOException e) {

      SnackbarHelper.postSnackbar(e.getMessage(), Snackbar.LENGTH_LONG);
      return null;
    }
  }
}
