/*
 * Launches a project on the main activity when an ExploreCoordinator result arrives. The project
 * and the dialog, animation and stack-clearing flags are captured at construction, and the
 * result's project is passed alongside them. The launch runs on the UI thread and clears
 * MainActivity.launching afterwards.
 */
package app.project;

import android.util.Pair;

import com.zennotor.igneous.fragments.dialog.OpenDialogFragment;
import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.screen.main.MainActivity;

import classmodel.ExploreCoordinator;
import classmodel.TaskRunner;

/**
 * Handler used to show launched project.
 */
public final class ProjectLaunchHandler extends ProjectObserver<Project> {

	/**
	 * Passed to launchProject as a second argument after the project carried by the result.
	 */
	public final Project project;
	public final boolean showDialog;
	public final boolean animate;
	public final boolean clearStack;

	public ProjectLaunchHandler(
					Project project, boolean showDialog, boolean animate, boolean clearStack) {
		this.project = project;
		this.showDialog = showDialog;
		this.animate = animate;
		this.clearStack = clearStack;
	}

	@Override
	public void onResult(Class<?> type, Pair<Pair<MainActivity, OpenDialogFragment>, Project> result) {
		if (!type.equals(ExploreCoordinator.class)) {
			return;
		}
		super.onResult(type, result);
		// The launch is run on the UI thread, and addPendingListener is called without waiting for
		// it.
		result.first.first.runOnUiThread(() -> launchProject(result));
		TaskRunner.addPendingListener(this);
	}

	private void launchProject(Pair<Pair<MainActivity, OpenDialogFragment>, Project> result) {
		try {
			result.first.first.launchProject(result.second, project, showDialog, animate, clearStack);
		} catch (Exception e) {
			//can't do anything
		}
		// This runs after the try block even when launchProject throws, so the launching flag is
		// always reset.
		MainActivity.launching = false;
	}

}
