/*
 * Checked exception whose default message comes from the app's string resources; any non-empty
 * message gets a leading tab, and an empty one stays empty.
 */
package com.zennotor.igneous.builder.exception;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;

public class ProjectBuildFailedException extends Exception {
    public ProjectBuildFailedException() {
        this(BaseActivity.appContext.getString(R.string.message_project_build_failed));
    }

    public ProjectBuildFailedException(String message) {
        super(message.length() > 0 ? "\t" + message : "");
    }

    public ProjectBuildFailedException(Throwable throwable) {
        super(throwable);
    }
}
