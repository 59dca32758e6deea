/*
 * Splash screen that bootstraps app services, fetches remote config and then opens the next
 * screen. `onCreate` records the start time and runs setup. It starts ad SDK configuration on a
 * worker thread unless ads are disabled, counting it in `pendingTasks`. The first window focus
 * starts a waiter thread that sleeps out the splash delay and polls until `readyCount` equals
 * `pendingTasks`, then opens `MainActivity` or `OutputActivity` on the UI thread. The launcher
 * icon and a caption switch to a seasonal variant based on the delay flag and the config result.
 */
package com.zennotor.igneous;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import app.binding.SplashBinding;
import app.ads2.AdCounters;
import app.io.DebugLog;
import app.io.SafeRunner;
import app.options.Toggleable;
import app.setup.JdkSetup;
import app.theme.DarkThemeCheck;

import androidx.appcompat.app.AppCompatActivity;

import bootstrap.AppBootstrap;

import com.adcolony.sdk.AdColony;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zennotor.igneous.addons.AddonManager;
import com.zennotor.igneous.helper.LogHelper;
import com.zennotor.igneous.helper.ReviewHelper;
import com.zennotor.igneous.screen.main.MainActivity;

import settings.Prefs;
import core.ServiceInitializer;

import java.util.concurrent.atomic.AtomicInteger;

import locale.LocaleHelper;

import logging.Logger;

import com.google.android.gms.tasks.Task;

public class SplashActivity extends AppCompatActivity {
    public static final String TAG = "SplashActivity";
    /**
     * Bumped by worker threads, hence atomic; the waiter compares it with `pendingTasks`.
     */
    public final AtomicInteger readyCount = new AtomicInteger();
    /**
     * Written only on the main thread in `onCreate`, before any worker that counts toward it
     * starts.
     */
    public int pendingTasks;
    public SplashBinding binding;
    public boolean openOutput;
    public long startTime;
    /**
     * Window focus can change many times; this keeps the waiter thread to a single start.
     */
    public boolean threadStarted;
    public boolean christmasShown;

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Runs after super so the base context is attached before bootstrap and locale setup touch
        // it.
        applyContextSetup(this);
    }

    @Override
    public Resources.Theme getTheme() {
        applyContextSetup(this);
        Resources.Theme theme = super.getTheme();
        int themeRes;
        if (DarkThemeCheck.isDarkThemeEnabled()) {
            // In dark mode the style resource comes from `getLimit()` of installed addon 0, which
            // must implement `Toggleable` for the cast to pass.
            themeRes = ((Toggleable) AddonManager.getInstalledAddon(0)).getLimit();
        } else {
            themeRes = R.style.SplashTheme;
        }
        theme.applyStyle(themeRes, true);
        return theme;
    }

    private void initApp() {
        AppBootstrap.init(this);
        // Bootstrap runs against both the activity and the application context.
        AppBootstrap.init(getApplicationContext());
        BaseActivity.analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        // Analytics collection is enabled only when running outside the test lab.
        BaseActivity.analytics.setAnalyticsCollectionEnabled(BaseActivity.isOutsideTestLab());

        Prefs.init();

        Runnable r = this::initLogger;
        // `initLogger` is handed to `LogHelper` as a callback; it preloads review info.
        LogHelper.init(getApplicationContext(), r);

        ServiceInitializer.init(getApplicationContext());

        JdkSetup.init(this);

        AddonManager.loadInstalledAddons(this);
        int themeRes;

        if (DarkThemeCheck.isDarkThemeEnabled()) {
            themeRes = ((Toggleable) AddonManager.getInstalledAddon(0)).getLimit();
        } else {
            themeRes = R.style.SplashTheme;
        }

        // On API 23 and up the style is applied to the current theme; older versions go through
        // `setTheme`.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            onApplyThemeResource(getTheme(), themeRes, false);
        } else {
            setTheme(themeRes);
        }
    }

    private void initAdColony() {
        AdColony.configure(this, AdCounters.getAdRequestConfig(), "YOUR_ADCOLONY_APP_ID", AdCounters.getAllAdUnitIds());
    }

    private void startBackgroundInit() {
        SafeRunner.run(this::initAdColony);
        // The counter is bumped after `SafeRunner.run` returns, which is what lets the waiter
        // thread move on.
        readyCount.incrementAndGet();
    }

    private void initLogger() {
        ReviewHelper.preloadReviewInfo(getApplicationContext());
    }

    private void onConfigFetched(SharedPreferences sharedPreferences, boolean splashDelayed, Task<Boolean> result) {
        // Only a successful fetch records the fetched flag, but remote config is applied in either
        // case.
        if (result.isSuccessful()) {
            boolean updated = result.getResult();
            DebugLog.logVerbose(TAG, "Config params updated: " + updated);
            sharedPreferences.edit().putBoolean(getString(R.string.pref_splash_fetched), true).apply();
        } else {
            DebugLog.logError(TAG, "Config params update failed");
        }
        ((Application) getApplication()).applyRemoteConfig();
        // `splashDelayed` is the value captured when the fetch began. When false the icon follows
        // christmas mode; when true the icon shown at start is kept.
        if (!splashDelayed) {
            setChristmasIcon(((Application) getApplication()).isChristmasMode());
        }
    }

    public final void fetchRemoteConfig() {
        SharedPreferences sharedPreferences = Prefs.get(getApplicationContext());
        boolean splashDelayed = Application.splashDelayed;
        // The first icon state follows the delay flag before the fetch returns.
        setChristmasIcon(splashDelayed);
        ((Application) getApplication()).remoteConfig.fetchConfig().addOnCompleteListener(result -> onConfigFetched(sharedPreferences, splashDelayed, result));
    }

    public final long getSplashDelay() {
        SharedPreferences sharedPreferences = Prefs.get(getApplicationContext());
        // Only the key's presence matters. The first launch stores it and waits 3000 ms, and later
        // launches take the delay from remote config.
        if (sharedPreferences.contains(getString(R.string.pref_splash_delay))) {
            return ((Application) getApplication()).remoteConfig.getLong(getString(R.string.pref_config_delay_splash));
        } else {
            sharedPreferences.edit().putBoolean(getString(R.string.pref_splash_delay), true).apply();
            return 3000;
        }
    }

    private void openNextScreen() {
        // When `openOutput` is set, the next screen is `OutputActivity` and the launching intent's
        // extras are forwarded to it.
        Intent intent = new Intent(this, openOutput ? OutputActivity.class : MainActivity.class);

        if (openOutput) {
            intent.putExtras(getIntent());
        }
        startActivity(intent);

        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        // Finishing removes the splash from the back stack.
        finish();
    }

    // Waits out the splash delay, then until every background init task has finished.
    private void awaitReadyThenOpen() {
        try {
            // With a 3000 ms delay and 1200 ms elapsed, the thread sleeps 1800 ms; past the delay
            // it doesn't sleep.
            long elapsed = System.currentTimeMillis() - startTime;
            long delay = getSplashDelay();

            if (elapsed < delay) {
                Thread.sleep(delay - elapsed);
            }

            // Polls every 200 ms. With ads disabled both counts stay 0, so the loop is skipped.
            while (readyCount.get() != pendingTasks) {
                Thread.sleep(200);
            }
        } catch (InterruptedException ignored) {
        }

        // This runs on a worker thread, so the activity start is posted to the UI thread.
        runOnUiThread(this::openNextScreen);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-applies bootstrap and locale before super handles the new configuration.
        applyContextSetup(this);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Taken first so the splash delay counts from creation.
        startTime = System.currentTimeMillis();

        BaseActivity.appContext = getApplicationContext();

        // App setup runs before `super.onCreate`.
        SafeRunner.run(this::initApp);

        if (getIntent() != null) {
            openOutput = getIntent().getBooleanExtra("key_go_to_ouput", false);
        }

        if (!Application.adsDisabled) {
            // The target is raised before the worker starts, so the waiter never compares against
            // a stale lower count.
            pendingTasks++;
            new Thread(this::startBackgroundInit).start();
        }

        super.onCreate(savedInstanceState);

        binding = SplashBinding.inflate(getLayoutInflater());
        // The binding must exist before `fetchRemoteConfig`, because `setChristmasIcon` writes to
        // its views.
        setContentView(binding.getRootView());

        fetchRemoteConfig();
    }

    @Override
    public void onPause() {
        Logger.getInstance().log("on_pause_" + SplashActivity.class.getSimpleName());
        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.getInstance().log("on_resume_" + SplashActivity.class.getSimpleName());
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (!threadStarted) {
            // The waiter starts on the first focus change, not in `onCreate`.
            new Thread(this::awaitReadyThenOpen).start();
            threadStarted = true;
        }
    }

    public final void applyContextSetup(Context baseContext) {
        AppBootstrap.attach(baseContext);
        LocaleHelper.apply(baseContext);
    }

    public final void setChristmasIcon(boolean displayed) {
        // Views change only when the state flips; `christmasShown` starts false, so an early call
        // with false does nothing.
        if (christmasShown!=displayed) {
            int icon;
            if (displayed) {
                icon = R.drawable.ic_launcher_christmass;
            } else {
                icon = R.drawable.ic_launcher_741;
            }
            binding.icon.setImageResource(icon);
            binding.textChristmas.setVisibility(displayed ? View.VISIBLE : View.INVISIBLE);
            christmasShown = displayed;
        }
    }
}
