/*
 * Handles an ExploreCoordinator result holding a single project. It prepares the main activity for
 * that project, attaches it to RefactorManager and requests a build. All of this runs on the
 * thread that delivers the result.
 */
package app.project;

import android.util.Pair;

import com.zennotor.igneous.fragments.dialog.OpenDialogFragment;
import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.screen.main.MainActivity;

import app.ui.RefactorManager;

import classmodel.ExploreCoordinator;
import classmodel.TaskRunner;

import com.zennotor.igneous.builder.ProjectBuilder;

public final class ProjectBuildHandler extends ProjectObserver<Project> {

	@Override
	public void onResult(Class<?> type, Pair<Pair<MainActivity, OpenDialogFragment>, Project> result) {
		if (!type.equals(ExploreCoordinator.class)) {
			return;
		}
		// A null project skips every step, including the addPendingListener call.
		if (result.second != null) {
			super.onResult(type, result);
			Project currentProject = result.second;
			result.first.first.prepareProject(null, currentProject);
			RefactorManager.attachProject(currentProject);
			// An exception from requestBuild is caught, so the handler still reaches
			// addPendingListener.
			try {
				ProjectBuilder.requestBuild();
			} catch (Exception e) {

			}
			TaskRunner.addPendingListener(this);
		}
	}
}
