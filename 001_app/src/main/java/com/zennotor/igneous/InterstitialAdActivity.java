/*
 * Counts down 45 minutes of app use and, when the countdown ends, marks an interstitial as due and
 * requests an AdColony interstitial. The timer and its counters are static, so every instance of
 * the activity shares one countdown, and the activity whose onStart ran last is attached to the
 * timer. Elapsed time is written to preferences on each 10-second tick, so a new process resumes
 * from the saved value in onStart. onPause cancels the timer and onResume rebuilds it for the
 * remaining time. showAd keeps a Runnable that runs after the ad closes and the activity is
 * resumed, and the countdown then restarts from zero.
 */
package com.zennotor.igneous;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.adcolony.sdk.AdColonyInterstitialListener;

import com.adcolony.sdk.AdColonyInterstitial;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import com.google.android.gms.common.GoogleApiAvailability;
import settings.Prefs;
import app.ads2.AdCounters;
import app.io.DebugLog;
import app.io.ToastUtils;

public class InterstitialAdActivity extends AppCompatActivity {
    /**
     * Runs the Mobile Ads initialization and the ad requests on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * 45 minutes, which is 2,700,000 ms.
     */
    public static final long TIMER_DURATION = TimeUnit.MINUTES.toMillis(45);
    /**
     * Created once per process in onStart. restartTimer and onResume replace it with a new AdTimer
     * that keeps the attached activity reference.
     */
    public static AdTimer timer;
    /**
     * Set once onStart has created the timer, so a later onStart only reattaches it.
     */
    public static boolean initialized;
    /**
     * Means the countdown has finished or preferences mark an ad as due. isAdReady also requires a
     * loaded, unexpired interstitial.
     */
    public static boolean adReady;
    public static boolean showRequested;
    public static boolean paused;
    /**
     * Set by pauseTimer and cleared by onResume once it has rebuilt the timer.
     */
    public static boolean resumePending;
    /**
     * Elapsed ms at the start of the current timer run. Each tick adds the wall-clock time since
     * lastTickTime, so savedElapsed 600000 and 30000 ms since lastTickTime give elapsed 630000.
     */
    public static long savedElapsed;
    public static long lastTickTime;
    public static long elapsed;
    private AdColonyInterstitial adColonyInterstitial;
    private Runnable pendingAction;
    private Runnable resumeAction;
    /**
     * Holds this instance so callbacks can reach it. onDestroy clears that reference.
     */
    private final InterstitialListener listener = new InterstitialListener(this);
    
    /**
     * Called by the listener's onClosed.
     */
    public static void afterAdClosed(final InterstitialAdActivity activity) {
        activity.runWhenResumed();
    }
    
    public static AdColonyInterstitial setInterstitial(final InterstitialAdActivity activity,
                                                       final AdColonyInterstitial adColonyInterstitial) {
        activity.adColonyInterstitial = adColonyInterstitial;
        return adColonyInterstitial;
    }
    
    public static boolean isInitialized() {
        return initialized;
    }
    
    public static long getElapsed() {
        return elapsed;
    }
    
    public static long setElapsed(final long elapsed) {
        InterstitialAdActivity.elapsed = elapsed;
        return elapsed;
    }
    
    public static long getSavedElapsed() {
        return savedElapsed;
    }
    
    public static long getLastTickTime() {
        return lastTickTime;
    }
    
    public static boolean setAdReady(final boolean adReady) {
        InterstitialAdActivity.adReady = adReady;
        return adReady;
    }
    
    public static void loadAdForTimer(final InterstitialAdActivity activity) {
        activity.loadAdIfEnabled();
    }
    
    /**
     * Restarts the countdown before the action runs, then clears pendingAction so a second close
     * runs nothing.
     */
    private void runPendingAction() {
        restartTimer();
        Runnable pendingAction = this.pendingAction;
        if (pendingAction != null) {
            pendingAction.run();
            this.pendingAction = null;
        }
    }
    
    /**
     * Exceptions from the request are discarded. The result arrives only through the listener's
     * fill callbacks.
     */
    private void requestAd() {
        try {
            com.adcolony.sdk.AdColony.requestInterstitial(AdCounters.getInterstitialAdUnitId(), listener);
        } catch (Exception ignored) {
        }
    }
    
    /**
     * When the activity is not resumed, the action stays in resumeAction and onResume runs it.
     */
    private void runWhenResumed() {
        resumeAction = () -> runPendingAction();
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            resumeAction.run();
            resumeAction = null;
        }
    }
    
    /**
     * Expects timer to be set already, as onStart does. The ready and requested flags are cleared
     * only while ads are enabled, but both elapsed counters are always zeroed and a full-length
     * timer replaces the old one.
     */
    private void restartTimer() {
        DebugLog.logInfo("TIMER", "RESET");
        if (!Application.adsDisabled) {
            adReady = false;
            showRequested = false;
        }
        elapsed = savedElapsed = 0;
        
        lastTickTime = System.currentTimeMillis();
        timer.cancel();
        timer = new AdTimer(timer, TIMER_DURATION, 10000);
        timer.start();
    }
    
    /**
     * Without Play services the activity skips SDK setup. Otherwise MobileAds.initialize is posted
     * to the main handler, and only when onStart has not yet created the timer.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Ensure the google play services enabled device.
        if (!isPlayServicesAvailable(this)) {
            return;
        }
        
        // Initialize the Google Mobile Ads SDK.
        final boolean wasInitialized = InterstitialAdActivity.isInitialized();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!wasInitialized) {
                    MobileAds.initialize(getApplicationContext(), status -> onInitialized(status));
                }
            }
            
            // Nothing to do once the SDK has finished initializing.
            private void onInitialized(final InitializationStatus initializationStatus) {
            
            }
        });
    }
    
    /**
     * Dropping pendingAction means a close after destroy runs nothing. The shared timer is
     * detached only while it still points at this instance, so an instance that attached it later
     * keeps its reference.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        pendingAction = null;
        if (showRequested || adReady) {
            restartTimer();
        }
        
        AdTimer timer = InterstitialAdActivity.timer;
        if (timer != null && timer.activityRef != null && timer.activityRef.get() == this) {
            AdTimer.attachTimer(timer, null);
        }
        InterstitialListener.setListenerActivity(listener, null);
    }
    
    /**
     * paused is set even without Play services, but the timer is paused only when they are
     * present.
     */
    @Override
    public void onPause() {
        super.onPause();
        
        paused = true;
        if (!isPlayServicesAvailable(this)) {
            return;
        }
        
        if (paused) {
            pauseTimer();
        }
    }
    
    /**
     * When no ad is ready, the runnable is dropped and never runs.
     */
    public void showAd(final Runnable runnable) {
        if (isAdReady()) {
            pendingAction = runnable;
            adColonyInterstitial.show();
            showRequested = true;
        } else {
            DebugLog.logVerbose(
                    "SETTINGS", "The interstitial wasn't loaded yet.");
        }
    }
    
    /**
     * Runs a deferred close action first, then resumes the countdown. With elapsed 900000 the new
     * timer runs 1,800,000 ms, and savedElapsed takes the elapsed value so ticks continue from it.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        if (!isPlayServicesAvailable(this)) {
            return;
        }
        
        paused = false;
        if (resumeAction != null) {
            resumeAction.run();
            resumeAction = null;
        }
        if (!Application.adsDisabled && resumePending) {
            timer.cancel();
            timer = new AdTimer(timer, TIMER_DURATION - elapsed, 10000);
            savedElapsed = elapsed;
            lastTickTime = System.currentTimeMillis();
            timer.start();
            resumePending = false;
        }
    }
    
    /**
     * On the first start per process, the countdown is rebuilt from the persisted elapsed value.
     * If an ad is already due, the timer is left unstarted. On every start a due ad sets adReady
     * and requests an interstitial when none is loaded. Finally the shared timer is attached to
     * this instance.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        if (!initialized) {
            if (!isPlayServicesAvailable(this)) {
                return;
            }
            
            savedElapsed = Prefs.getPrefs().getLong(getString(R.string.admob_pref_last_elapsed), 0);
            lastTickTime = System.currentTimeMillis();
            long remainingTime = getRemainingTime();
            
            timer = new AdTimer(remainingTime, 10000);
            
            if (Prefs.getPrefs().getBoolean(getString(R.string.admob_pref_show_add), false)) {
                adReady = true;
            } else {
                timer.start();
            }
            initialized = true;
        }
        if (Prefs.getPrefs().getBoolean(getString(R.string.admob_pref_show_add), false)) {
            adReady = true;
            // isAdReady is false while no interstitial is stored, so the first due start requests
            // one.
            if (!Application.adsDisabled && !isAdReady()) {
                loadAdIfEnabled();
            }
        }
        
        AdTimer.attachTimer(timer, this);
    }
    
    /**
     * savedElapsed 2,000,000 leaves 700,000 ms.
     */
    public final long getRemainingTime() {
        return TIMER_DURATION - savedElapsed;
    }
    
    public boolean isAdReady() {
        return adColonyInterstitial != null && adReady && !adColonyInterstitial.isExpired();
    }
    
    public boolean isPlayServicesAvailable(Activity activity) {
        // 0 means the services are available.
        return GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(activity) == 0;
    }
    
    /**
     * Requests only while ads are enabled and preferences mark an ad as due. The request is posted
     * to the handler.
     */
    public final void loadAdIfEnabled() {
        if (!Application.adsDisabled && Prefs.getPrefs().getBoolean(getString(R.string.admob_pref_show_add), false)) {
            handler.post(() -> requestAd());
        }
    }
    
    /**
     * elapsed keeps its value from the last tick, and onResume continues from that value.
     */
    public void pauseTimer() {
        CountDownTimer timer = InterstitialAdActivity.timer;
        if (timer != null) {
            timer.cancel();
        }
        resumePending = true;
    }
    
    @SuppressWarnings("all")
    public static class AdTimer extends CountDownTimer {
        public WeakReference<InterstitialAdActivity> activityRef;
        
        public AdTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            DebugLog.logInfo("TIMER", "" + millisInFuture);
        }
        
        public static void attachTimer(final AdTimer timer, final InterstitialAdActivity adTimerActivity) {
            timer.setActivity(adTimerActivity);
        }
        
        private void loadAdForActivity() {
            InterstitialAdActivity.loadAdForTimer(activityRef.get());
        }
        
        public final void setActivity(final InterstitialAdActivity activity) {
            activityRef = new WeakReference<>(activity);
        }
        
        /**
         * Carries over the attached activity, so a replacement timer still loads ads through it.
         */
        public AdTimer(final AdTimer oldTimer, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            DebugLog.logInfo("TIMER", "" + millisInFuture);
            activityRef = oldTimer.activityRef;
        }
        
        /**
         * Resets the persisted elapsed time, stores the ad-due flag and sets adReady. It then
         * requests an ad on the UI thread of the attached activity if that activity still exists.
         */
        @Override
        public void onFinish() {
            if (activityRef != null) {
                DebugLog.logInfo("TIMER", "FINISH\t" + activityRef.get());
            }
            Prefs.getPrefs().edit()
                    .putLong(BaseActivity.appContext.getString(R.string.admob_pref_last_elapsed), 0)
                    .apply();
            Prefs.getPrefs().edit()
                    .putBoolean(BaseActivity.appContext.getString(R.string.admob_pref_show_add), true)
                    .apply();
            setAdReady(true);
            
            // Request a new ad on the UI thread.
            WeakReference<InterstitialAdActivity> activityRef = this.activityRef;
            if (activityRef != null && activityRef.get() != null) {
                this.activityRef.get().runOnUiThread(() -> loadAdForActivity());
            }
        }
        
        /**
         * Elapsed time is derived from the wall clock, not from millisUntilFinished, and is
         * persisted on every 10-second tick.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            setElapsed(getSavedElapsed() + (System.currentTimeMillis() - getLastTickTime()));
            DebugLog.logInfo("TIMER", "ELAPSED\t" + getElapsed());
            Prefs.getPrefs().edit()
                    .putLong(BaseActivity.appContext.getString(R.string.admob_pref_last_elapsed), getElapsed())
                    .apply();
        }
    }
    
    public static final class InterstitialListener extends AdColonyInterstitialListener {
        public InterstitialAdActivity activity;
        
        public InterstitialListener(final InterstitialAdActivity activity) {
            this.activity = activity;
        }
        
        public static InterstitialAdActivity setListenerActivity(final InterstitialListener listener, final InterstitialAdActivity activity) {
            listener.activity = activity;
            return activity;
        }
        
        @Override
        public void onClosed(final AdColonyInterstitial adColonyInterstitial) {
            InterstitialAdActivity activity = this.activity;
            if (activity != null) {
                InterstitialAdActivity.afterAdClosed(activity);
            }
        }
        
        /**
         * Clears the ad-due flag, so the next onStart does not mark an ad as ready again.
         */
        @Override
        public void onOpened(final AdColonyInterstitial adColonyInterstitial) {
            BaseActivity.logAnalyticsEvent(BaseActivity.appContext.getString(R.string.firebase_event_ads_interstitial));
            Prefs.getPrefs().edit()
                    .putBoolean(BaseActivity.appContext.getString(R.string.admob_pref_show_add), false)
                    .apply();
        }
        
        /**
         * Fills from a detached or non-resumed activity are ignored, and their interstitial is not
         * stored.
         */
        @Override
        public void onRequestFilled(final AdColonyInterstitial adColonyInterstitial) {
            if (isInactive()) {
                return;
            }
            InterstitialAdActivity.setInterstitial(activity, adColonyInterstitial);
            ToastUtils.showToast(
                    activity, "onInterstitialAdLoaded", Toast.LENGTH_SHORT);
        }
        
        @Override
        public void onRequestNotFilled(final com.adcolony.sdk.AdColonyZone error) {
            if (isInactive()) {
                return;
            }
            ToastUtils.showToast(
                    activity, "onInterstitialAdFailedToLoad", Toast.LENGTH_SHORT);
        }
        
        /**
         * True when no activity is attached or it is below RESUMED.
         */
        public final boolean isInactive() {
            return activity == null || !activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
        }
    }
}
