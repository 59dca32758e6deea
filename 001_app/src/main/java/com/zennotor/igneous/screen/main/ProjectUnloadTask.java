/*
 * Hands project unloading to the UI thread: run() posts a ProjectUnloadUiTask that wraps this
 * task's watcher and activity, and does nothing when the activity is null.
 */
package com.zennotor.igneous.screen.main;

import android.app.Activity;

public class ProjectUnloadTask
implements Runnable {
    public final ProjectWatcher watcher;
    public final MainActivity activity;

    public ProjectUnloadTask(ProjectWatcher projectWatcher, MainActivity mainActivity) {
        this.watcher = projectWatcher;
        this.activity = mainActivity;
    }

    @Override
    public void run() {
        Activity host = this.activity;
        if (host != null) {
            host.runOnUiThread(new ProjectUnloadUiTask(this));
        }
    }

}
