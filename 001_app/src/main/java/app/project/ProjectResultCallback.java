/*
 * Shows the project from an ExploreCoordinator result on the main activity with a null bundle. The
 * call is made on the delivering thread and does not pass through a superclass handler.
 */
package app.project;

import android.util.Pair;

import com.zennotor.igneous.fragments.dialog.OpenDialogFragment;
import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.screen.main.MainActivity;

import classmodel.ExploreCoordinator;
import classmodel.TaskRunner;

public final class ProjectResultCallback implements TaskRunner.ResultListener<Pair<Pair<MainActivity, OpenDialogFragment>, Project>> {

	@Override
	public void onResult(Class<?> type, Pair<Pair<MainActivity, OpenDialogFragment>, Project> result) {
		if (!type.equals(ExploreCoordinator.class)) {
			return;
		}
		Project currentProject = result.second;
		result.first.first.showProject(null, currentProject);
		// Reached only for ExploreCoordinator results, after showProject returns.
		TaskRunner.addPendingListener(this);
	}

}
