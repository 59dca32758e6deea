package bundled;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;

import app.launch.Launcher;

import settings.Prefs;

/**
 * The bundle purchase (id 8); AddonManager installs the add-ons it includes on its own.
 */
public class BundleAddon implements Launcher {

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
        Prefs.getPrefs().edit().putBoolean(BaseActivity.appContext.getString(R.string.pref_bundle_installed_addon), true).commit();
    }
}
