/*
 * Launcher for the advanced customization add-on: it passes no source or output arguments and does
 * nothing to prepare, and finishing marks the add-on installed.
 */
package customization;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;

import app.launch.Launcher;

import settings.Prefs;

/**
 * The advanced customization add-on (id 1); its installed flag unlocks the advanced settings.
 */
public class CustomizationAddon implements Launcher {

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
        // commit() writes the flag synchronously, so it is stored by the time finish returns.
        Prefs.getPrefs().edit().putBoolean(BaseActivity.appContext.getString(R.string.pref_customization_installed), true).commit();
    }
}
