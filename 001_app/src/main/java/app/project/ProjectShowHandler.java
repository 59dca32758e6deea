/*
 * Displays the project carried by an ExploreCoordinator result. It calls the superclass handler,
 * then showProject on the UI thread with a null bundle, then TaskRunner.addPendingListener.
 */
package app.project;

import android.util.Pair;

import com.zennotor.igneous.fragments.dialog.OpenDialogFragment;
import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.screen.main.MainActivity;

import classmodel.ExploreCoordinator;
import classmodel.TaskRunner;

/**
 * Listener to display the requested project.
 */
public class ProjectShowHandler extends ProjectObserver<Project> {

	public static void showProject(Pair<Pair<MainActivity, OpenDialogFragment>, Project> result) {
		result.first.first.showProject(null, result.second);
	}

	@Override
	public void onResult(Class<?> type, Pair<Pair<MainActivity, OpenDialogFragment>, Project> result) {
		if (type.equals(ExploreCoordinator.class)) {
			super.onResult(type, result);
			// addPendingListener is called without waiting for the posted showProject to run.
			result.first.first.runOnUiThread(() -> showProject(result));
			TaskRunner.addPendingListener(this);
		}
	}
}
