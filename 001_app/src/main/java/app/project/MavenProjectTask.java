/*
 * Imports a Maven project, then activates it through the ProjectManager and returns the result. If
 * the import fails or is interrupted, a long snackbar shows the error and run returns null, so
 * listeners receive no project.
 */
package app.project;

import app.io.LocalizedStrings;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.project.MavenProject;
import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.project.exception.ProjectCreationFailedException;

import com.google.android.material.snackbar.Snackbar;
import app.ui.SnackbarHelper;

import classmodel.ProjectManager;
import classmodel.TaskRunner;

/**
 * Task to be run when importing maven project.
 */
public final class MavenProjectTask implements TaskRunner.Task<Project> {

	public final MavenProject mavenProject;
	public final ProjectManager manager;

	public MavenProjectTask(ProjectManager manager, MavenProject mavenProject) {
		this.manager = manager;
		this.mavenProject = mavenProject;
	}

	@Override
	public Project run() {
		try {
			return manager.activateProject(mavenProject.importProject());
		} catch (ProjectCreationFailedException e) {
			// Creation failures get the exception message, a space and a localized pointer to the
			// Maven log.
			SnackbarHelper.postSnackbar(e.getMessage() + LocalizedStrings.space +
							BaseActivity.appContext.getString(R.string.message_other_maven_check_log)
					, Snackbar.LENGTH_LONG);
		} catch (InterruptedException e) {
			// An interruption shows only the exception message.
			SnackbarHelper.postSnackbar(e.getMessage(), Snackbar.LENGTH_LONG);
		}
		return null;
	}
}
