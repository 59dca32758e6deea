/*
 * Task that builds the given Maven project on the calling thread and returns that same project
 * object once the build has finished.
 */
package app.project;

import com.zennotor.igneous.project.MavenProject;
import com.zennotor.igneous.project.Project;

import classmodel.TaskRunner;

/**
 * Task that builds a Maven project and returns it.
 */
public final class MavenBuildTask implements TaskRunner.Task<Project> {

	public final MavenProject mavenProject;

	public MavenBuildTask(MavenProject mavenProject) {
		this.mavenProject = mavenProject;
	}

	@Override
	public Project run() {
		// Any exception from build propagates out of run, and no project is returned.
		mavenProject.build();
		return mavenProject;
	}
}
