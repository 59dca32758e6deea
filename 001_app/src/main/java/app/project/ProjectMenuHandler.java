package app.project;

import android.util.Pair;

import com.zennotor.igneous.fragments.dialog.OpenDialogFragment;
import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.screen.main.MainActivity;

import java.util.Arrays;
import java.util.HashMap;

import classmodel.ExploreCoordinator;
import classmodel.TaskRunner;

public final class ProjectMenuHandler extends MapProjectObserver {

	public final Project project;

	public ProjectMenuHandler(Project project) {
		this.project = project;
	}

	/**
	 * Unloads the project given to the constructor. The result itself is not used.
	 */
	private void openProjectNow(Pair<Pair<MainActivity, OpenDialogFragment>, HashMap<String, Project>> result) {
		result.first.first.unloadProject(project);
	}

	@Override
	public void onResult(Class<?> type, Pair<Pair<MainActivity, OpenDialogFragment>, HashMap<String, Project>> result) {
		if (!type.equals(ExploreCoordinator.class)) {
			return;
		}
		super.onResult(type, result);
		// Before MainActivity.ready, the action is appended to the activity's pendingRunnables array by
		// growing it one slot, so earlier queued actions keep their order.
		if (MainActivity.ready) {
			result.first.first.runOnUiThread(() -> ProjectMenuHandler.this.openProjectNow(result));
		} else {
			// queue the action to run once the activity is ready
			result.first.first.pendingRunnables = Arrays.copyOf(result.first.first.pendingRunnables, result.first.first.pendingRunnables.length + 1);
			result.first.first.pendingRunnables[result.first.first.pendingRunnables.length - 1] =
							() -> ProjectMenuHandler.this.openProjectDeferred(result);
		}
		TaskRunner.addPendingListener(this);
	}

	private void openProjectDeferred(Pair<Pair<MainActivity, OpenDialogFragment>, HashMap<String, Project>> result) {
		result.first.first.unloadProject(project);
	}
}
