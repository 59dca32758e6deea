/*
 * Settings screen that shows SettingsFragment pages inside R.id.content, one per preference key.
 * onCreate picks the dark or settings theme before the window is built, sets up the toolbar and
 * adds the general page unless a saved state with the same theme already holds one. Preference
 * clicks push nested pages onto the back stack, and leaving from the top page may first show an
 * interstitial ad.
 */
package com.zennotor.igneous;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import app.options.Toggleable;
import bootstrap.AppBootstrap;
import app.theme.DarkThemeCheck;
import app.setup.JdkSetup;

import com.zennotor.igneous.addons.AddonManager;

import settings.SettingsFragment;

public class SettingsActivity extends InterstitialAdActivity implements Preference.OnPreferenceClickListener
{
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // AppBootstrap attaches here, which runs before onCreate.
        AppBootstrap.attach(this);
    }

    public boolean themeApplied;
    @Override
    public void onBackPressed()
    {
        final SettingsActivity settingsActivity = this;
        // With no nested page on the back stack and an ad ready, the ad is shown with finish
        // handed to it; otherwise back pops a nested page or closes normally.
        if(getSupportFragmentManager().getBackStackEntryCount() ==  0 && isAdReady())
            showAd(settingsActivity::finish);
        else
            super.onBackPressed();
    }



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Context, JdkSetup and add-on setup runs only while BaseActivity.appContext is still
        // null.
        if(BaseActivity.appContext == null)
        {
            BaseActivity.appContext = getApplicationContext();
            JdkSetup.init(getApplicationContext());
            AddonManager.loadInstalledAddons(getApplicationContext());
        }
        boolean dark= DarkThemeCheck.isDarkThemeEnabled();
        Toggleable theme = null;
        boolean darkTheme = false;
        // The dark theme is used only when dark mode is on and add-on 0 is present; its
        // getSelectedIndex() is then passed to setTheme as the style.
        if(dark)
        {
            theme = (Toggleable) AddonManager.getInstalledAddon(0);
            darkTheme = theme != null;
        }

        if(darkTheme)
            setTheme(theme.getSelectedIndex());
        else
            setTheme(R.style.SettingsTheme);

        // setTheme is called before super.onCreate so the chosen theme applies to the views
        // created from here on.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // themeApplied is restored from the saved state, so the fragment is added again only when
        // the theme has changed since it was saved.
        if (savedInstanceState != null)
            themeApplied = savedInstanceState.getBoolean("themeApplied", themeApplied);
        if (savedInstanceState == null || themeApplied != darkTheme)
        {
            Fragment setting = new SettingsFragment();
            Bundle args = new Bundle();
            args.putString(getString(R.string.bundle_key),getString(R.string.pref_key_general));
            setting.setArguments(args);
            this.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content,setting)
                    .commit();
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        BaseActivity.setViewElevation(toolbar,getResources().getDimension(R.dimen.elevation));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.prefs_app_bar_title));
        // Stored only after setup, so onSaveInstanceState records the theme actually applied.
        themeApplied = darkTheme;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("themeApplied", themeApplied);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the clicked preference's page by its key; addToBackStack lets back return to the
     * previous page.
     */
    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        Fragment setting = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString(getString(R.string.bundle_key),preference.getKey());
        setting.setArguments(args);

        this.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content,setting)
                .addToBackStack(null)
                .commit();
        return true;
    }
}
