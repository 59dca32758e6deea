/*
 * Listens for ExploreCoordinator results that carry a map of projects. It installs the session's
 * ProjectManager as MainActivity.projectHolder and keeps it current through an async listener. It
 * then refreshes the main activity on the UI thread, and shows the current project when shouldOpen
 * is set.
 */
package app.project;

import android.os.Bundle;
import android.util.Pair;

import com.zennotor.igneous.fragments.dialog.OpenDialogFragment;
import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.screen.main.MainActivity;

import java.util.HashMap;

import classmodel.ExploreCoordinator;
import classmodel.ProjectManager;
import classmodel.ProjectSession;
import classmodel.TaskRunner;

/**
 * Listener for the result of loading all projects.
 */
public final class MainProjectHandler extends MapProjectObserver {
  /**
   * Passed to showProject with the current project only when shouldOpen is true.
   */
  public final Bundle extras;
  public final boolean shouldOpen;

  public MainProjectHandler(Bundle extras, boolean shouldOpen) {
    this.extras = extras;
    this.shouldOpen = shouldOpen;
  }

  public static void setManager(ProjectManager projectManager) {
    MainActivity.projectHolder = projectManager;
  }

  private void onProjectLoaded(Pair<Pair<MainActivity, OpenDialogFragment>, HashMap<String, Project>> result, Project fProject) {
    result.first.first.refreshViews();
    if (!shouldOpen) {
      return;
    }
    result.first.first.showProject(extras, fProject);
  }

  @Override
  public void onResult(Class<?> type, Pair<Pair<MainActivity, OpenDialogFragment>, HashMap<String, Project>> result) {
    // Results from any other type are ignored, and the handler is then not passed to
    // addPendingListener.
    if (!type.equals(ExploreCoordinator.class)) {
      return;
    }
    super.onResult(type, result);
    MainActivity.projectHolder = ProjectSession.getManager();


    // Later managers delivered by the session replace projectHolder through setManager.
    ProjectSession.setListenerAsync(manager -> setManager(manager));
    final ProjectManager projectManager = MainActivity.projectHolder;
    // The current project is read here, off the UI thread, and the runnable uses this value; it is
    // null when no manager is installed.
    final Project fProject = projectManager == null ? null : projectManager.getCurrentProject();
    result.first.first.runOnUiThread(() -> MainProjectHandler.this.onProjectLoaded(result, fProject));
    TaskRunner.addPendingListener(this);
  }
}
