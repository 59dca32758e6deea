/*
 * Launcher with no source or output arguments and nothing to prepare; finish sets the boolean
 * preference keyed by the pref_gradle_installed_addon string to true.
 */
package app.gradle2;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;

import app.launch.Launcher;

import settings.Prefs;

public class GradleAddonSetup implements Launcher {

    @Override
    public String[] getSourceArgs() {
        return new String[0];
    }

    @Override
    public String[] getOutputArgs() {
        return new String[0];
    }

    @Override
    public void prepare() {

    }

    @Override
    public void finish() {
        // commit() writes the preference synchronously on the calling thread.
        Prefs.getPrefs().edit().putBoolean(BaseActivity.appContext.getString(R.string.pref_gradle_installed_addon), true).commit();
    }

}
