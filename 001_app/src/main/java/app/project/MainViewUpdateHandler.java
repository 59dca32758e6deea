/*
 * Reacts to an ExploreCoordinator result holding a project map by showing progress on the main
 * activity and hiding its dialog. It then passes itself to TaskRunner.addPendingListener.
 */
package app.project;

import android.util.Pair;

import com.zennotor.igneous.fragments.dialog.OpenDialogFragment;
import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.screen.main.MainActivity;

import java.util.HashMap;

import classmodel.ExploreCoordinator;
import classmodel.TaskRunner;

/**
 * Handler to show progress and hide the dialog.
 */
public final class MainViewUpdateHandler extends MapProjectObserver {

	public static void showLoading(Pair<Pair<MainActivity, OpenDialogFragment>, HashMap<String, Project>> result) {
		result.first.first.showProgress(true);
	}

	@Override
	public void onResult(Class<?> type, Pair<Pair<MainActivity, OpenDialogFragment>, HashMap<String, Project>> result) {
		if (!type.equals(ExploreCoordinator.class)) {
			return;
		}
		super.onResult(type, result);
		// The two runnables are submitted in this order, so progress is shown before the dialog is
		// hidden.
		result.first.first.runOnUiThread(() -> showLoading(result));
		result.first.first.runOnUiThread(result.first.first::hideDialog);
		TaskRunner.addPendingListener(this);
	}

}
