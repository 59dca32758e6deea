/*
 * Unloads the watcher's project on the UI thread: it removes the project from the ProjectSession
 * manager, has the activity unload it, then shows a short snackbar anchored on the drawer layout.
 */
package com.zennotor.igneous.screen.main;

import com.google.android.material.snackbar.Snackbar;
import com.zennotor.igneous.R;

import classmodel.ProjectSession;

public class ProjectUnloadUiTask
implements Runnable {
    public final ProjectUnloadTask task;

    public ProjectUnloadUiTask(ProjectUnloadTask projectUnloadTask) {
        this.task = projectUnloadTask;
    }

    @Override
    public void run() {
        ProjectSession.getManager().removeProject(this.task.watcher.project);
        this.task.activity.unloadProject(this.task.watcher.project);
        MainActivity activity = this.task.activity;
        Snackbar.make(activity.mDrawerLayout, activity.getString(R.string.message_other_project_unloaded), Snackbar.LENGTH_SHORT).show();
    }
}
