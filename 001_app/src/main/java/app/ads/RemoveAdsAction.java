/*
 * Marks ads as removed: the output and source argument lists are empty, prepare does nothing, and
 * finish stores the flag and turns ads off for the running app.
 */
package app.ads;

import com.zennotor.igneous.Application;
import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;

import settings.Prefs;

import app.launch.Launcher;

public class RemoveAdsAction implements Launcher {
    @Override
    public String[] getOutputArgs() {
        return new String[0];
    }

    @Override
    public String[] getSourceArgs() {
        return new String[0];
    }

    @Override
    public void prepare() {

    }

    @Override
    public void finish() {
        // commit writes the preference before returning, so the stored flag is saved when
        // adsDisabled is set.
        Prefs.getPreferences().edit().putBoolean(BaseActivity.appContext.getString(R.string.pref_remove_ads_installed), true).commit();
        Application.adsDisabled = true;
    }
}
