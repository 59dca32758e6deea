/*
 * Reads and writes the current project name in the Prefs store under a key prefixed with the
 * workspace value, so each workspace keeps its own entry. A missing entry reads as an empty
 * string.
 */
package app.ui;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.project.ProjectProperties;

import settings.Prefs;

public class ProjectPrefs {

    public static String getPrefix() {
        return ProjectProperties.workspace;
    }

    public static String getProject() {
        return Prefs.get().getString(getPrefix() + BaseActivity.appContext.getString(R.string.pref_project), "");
    }

    public static void setProject(String project) {
        Prefs.get().edit().putString(getPrefix() + BaseActivity.appContext.getString(R.string.pref_project), project).apply();
    }
}
