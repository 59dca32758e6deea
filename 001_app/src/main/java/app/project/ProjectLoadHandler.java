/*
 * Handles the result of loading one project for the main activity. Without a callback, it hides
 * the dialog and refreshes the views when no project came back, and otherwise shows the project.
 * With a callback, it forwards the whole result on the UI thread. Either way it then calls
 * TaskRunner.addPendingListener.
 */
package app.project;

import android.util.Pair;

import com.zennotor.igneous.fragments.dialog.OpenDialogFragment;
import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.screen.main.MainActivity;

import classmodel.ExploreCoordinator;
import classmodel.TaskRunner;

public final class ProjectLoadHandler extends ProjectObserver<Project> {

	/**
	 * Null when created through the no-argument constructor, which selects the built-in display
	 * behaviour.
	 */
	public final TaskRunner.ResultListener<Pair<Pair<MainActivity, OpenDialogFragment>, Project>> callback;

	public ProjectLoadHandler() {
		this(null);
	}

	public static void showNoProject(Pair<Pair<MainActivity, OpenDialogFragment>, Project> result) {
		result.first.first.hideDialog();
		result.first.first.refreshViews();
	}

	public static void showProject(Pair<Pair<MainActivity, OpenDialogFragment>, Project> result, Project project) {
		result.first.first.showProject(null, project);
	}

	private void forwardResult(Class<?> type, Pair<Pair<MainActivity, OpenDialogFragment>, Project> result) {
		callback.onResult(type, result);
	}

	@Override
	public void onResult(Class<?> type, Pair<Pair<MainActivity, OpenDialogFragment>, Project> result) {
		if (!type.equals(ExploreCoordinator.class)) {
			return;
		}
		super.onResult(type, result);
		final Project currentProject = result.second;

		if (callback == null) { //default behavior
			if (currentProject == null) {
				// No project was loaded, so the dialog is closed and the views are refreshed on
				// the UI thread.
				result.first.first.runOnUiThread(() -> ProjectLoadHandler.showNoProject(result));
			} else {
				// Showing is posted to the view pager, so it runs on the UI thread after the
				// pager's queued work.
				result.first.first.viewPager.post(() -> ProjectLoadHandler.showProject(result, currentProject));
			}
		} else {
			// The callback is called on the UI thread with the unchanged type and result.
			result.first.first.runOnUiThread(() -> ProjectLoadHandler.this.forwardResult(type, result));
		}
		TaskRunner.addPendingListener(this);
	}

	public ProjectLoadHandler(TaskRunner.ResultListener<Pair<Pair<MainActivity, OpenDialogFragment>, Project>> callback) {
		this.callback = callback;
	}
}
