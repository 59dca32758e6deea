/*
 * Shows a project from an ExploreCoordinator result on the main activity, then starts an
 * incremental build. This runs directly on the delivering thread and does not call any superclass
 * handler.
 */
package app.project;

import android.util.Pair;

import com.zennotor.igneous.fragments.dialog.OpenDialogFragment;
import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.screen.main.MainActivity;

import classmodel.ExploreCoordinator;
import classmodel.TaskRunner;

import com.zennotor.igneous.builder.ProjectBuilder;

public final class ProjectDisplayHandler implements TaskRunner.ResultListener<Pair<Pair<MainActivity, OpenDialogFragment>, Project>> {

	@Override
	public void onResult(Class<?> type, Pair<Pair<MainActivity, OpenDialogFragment>, Project> result) {
		if (!type.equals(ExploreCoordinator.class)) {
			return;
		}
		Project currentProject = result.second;
		result.first.first.displayProject(currentProject);
		// Build failures are caught here, so they do not keep addPendingListener from being
		// reached.
		try {
			ProjectBuilder.startIncrementalBuild(true, true, true);
		} catch (Exception e) {
			//can do nothing
		}
		TaskRunner.addPendingListener(this);
	}
}
