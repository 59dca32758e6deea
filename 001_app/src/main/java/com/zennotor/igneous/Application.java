/*
 * Starts up the process. onCreate stores itself as the global context, loads strings, records the
 * CPU core count, sets up services and the platform, and last hands remote config setup to
 * SafeRunner. Remote config values are then copied into static fields that other code reads: ad
 * and reward switches, run count, year, review flag, latest version code and log interval. The
 * splash delay needs both a stored preference and Christmas mode, which remote config can force
 * and which is otherwise on only in December.
 */
package com.zennotor.igneous;

import android.content.Context;

import settings.Prefs;
import core.ServiceInitializer;
import app.config.RemoteConfig;
import app.config.RemoteConfigSettings;
import app.io.LocalizedStrings;
import app.io.SafeRunner;
import app.platform.PlatformInitializer;
import app.services.ServiceSetup;
import app.startup.BootstrapApplication;
import app.ui.Flags;

import com.zennotor.igneous.helper.LogHelper;

import java.util.Calendar;

public class Application extends BootstrapApplication {
    public RemoteConfig remoteConfig;
    public static Context instance;
    public static boolean adsDisabled = false;
    public static boolean rewardSkipped = false;
    public static long totalRuns = 20;
    public static int currentYear = 0;

    /**
     * The singleton is fetched and configured only once, with a one-hour fetch interval (60 * 60
     * s) and XML defaults, but values are re-applied on every call. loadSplashDelay must come
     * after this setup because isChristmasMode reads remoteConfig.
     */
    private void initRemoteConfig() {
        if (remoteConfig == null) {
            remoteConfig = RemoteConfig.getInstance();
            RemoteConfigSettings configuration = new RemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(60 * 60)
                    .build();
            remoteConfig.setConfigSettings(configuration);
            remoteConfig.setDefaults(R.xml.remote_config_defaults);
        }

        applyRemoteConfig();
        loadSplashDelay();
    }

    public final void loadSplashDelay() {
        splashDelayed = Prefs.of(getApplicationContext())
                .getBoolean(getString(R.string.pref_splash_delay), false)
                && isChristmasMode();
    }

    public final void initRemoteConfigAsync() {
        SafeRunner.execute(this::initRemoteConfig);
    }

    public static boolean splashDelayed = false;

    /**
     * Needs remoteConfig to be set, so it must run after initRemoteConfig. Ads count as disabled
     * if either the remote flag or the stored remove-ads preference is true.
     */
    public void applyRemoteConfig() {
        adsDisabled = remoteConfig.getBoolean(getString(R.string.pref_config_disable_ads))
                || Prefs.getDefault().getBoolean(getString(R.string.pref_remove_ads_installed), false);
        rewardSkipped = remoteConfig.getBoolean(getString(R.string.pref_config_skip_reward));
        totalRuns = remoteConfig.getLong(getString(R.string.pref_total_runs));
        currentYear = (int) remoteConfig.getLong(getString(R.string.pref_current_year));
        Flags.enabled = remoteConfig.getBoolean(getString(R.string.pref_show_review));

        int latestVersion = (int) remoteConfig.getLong(getString(R.string.pref_version_code_latest));

        // A remote value of 0 counts as unset and keeps the current latestVersionCode.
        if (latestVersion != 0) {
            ServiceInitializer.latestVersionCode = latestVersion;
        }

        LogHelper.logInterval = remoteConfig.getLong(getString(R.string.pref_config_interval_log));
    }

    /**
     * Reads BaseActivity.appContext, which onCreate sets before the async config work starts.
     * Calendar.MONTH is zero-based, so the comparison uses the DECEMBER constant rather than 12.
     */
    public boolean isChristmasMode() {
        boolean override = remoteConfig.getBoolean(
                BaseActivity.appContext.getString(R.string.pref_config_mode_christmas));

        if (override) return true;

        Calendar c = Calendar.getInstance();
        return c.get(Calendar.MONTH) == Calendar.DECEMBER;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // isChristmasMode resolves its key string through this static, so it has to be set before
        // initRemoteConfigAsync runs below.
        BaseActivity.appContext = this;
        LocalizedStrings.loadStrings();
        // The settings offer the build from one thread up to this count.
        Prefs.getDefault().edit().putInt(getString(R.string.pref_cpu_core), Runtime.getRuntime().availableProcessors()).apply();
        ServiceSetup.init(this);
        PlatformInitializer.initialize(this);
        // Runs last, once the static context fields and services are ready for the remote config
        // code.
        initRemoteConfigAsync();
    }
}
