/*
 * Loads and shows AdColony rewarded ads, and runs hour-long reward timers for the add-ons in slots
 * 3 and 5, whose elapsed time is saved in Prefs. onCreate posts initializeAds, which registers the
 * reward listener and requests the first ad. requestAd then either shows the cached ad or sets
 * load so that onRequestFilled shows it. Each RewardTimer saves elapsed = base + now - start every
 * 10 s. When a timer finishes it calls tryClaimReward to revoke an expired add-on, then has the
 * bound activity load a new ad. The timer arrays and flags are static, so all instances share
 * them, and pauseTimer/onResume cancel and rebase the timers.
 */
package com.zennotor.igneous;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.Toast;

import app.io.DebugLog;
import app.io.ToastUtils;
import settings.Prefs;
import app.ads2.AdCounters;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyZone;
import com.zennotor.igneous.addons.AddonManager;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public abstract class AdRewardActivity extends BaseActivity {

    /**
     * Set by requestAd and told the result by onReward or onRequestNotFilled; onClosed clears it,
     * so later callbacks do not reach the previous requester.
     */
    private AddonManager.OnSuccessListener listener;
    /**
     * Set only by initializeAds; requestAd, checkAndLoad and loadIfAllowed do nothing useful until
     * it is true, and requestAd calls made before then are dropped.
     */
    private boolean initialized;
    /**
     * Last filled ad; loadInterstitial only asks for a new one when this is null or expired.
     */
    private AdColonyInterstitial adColonyInterstitial;
    // Retry auto load, run on the handler:
    private final Runnable retryLoad = () -> {
        if (!isUpdatePro()){
            loadInterstitial();
        }
    };
    /**
     * Set by requestAd when no valid ad is cached so the next fill is shown at once; cleared after
     * showing or when checkAndLoad or loadIfAllowed decline to load.
     */
    public boolean load;
    public boolean failedToFill;

    /**
     * Indexed by reward id. Only slots 3 and 5 are restarted and saved, and each tick keeps
     * elapsedTimes[id] equal to baseElapsed[id] + now - startTimes[id].
     */
    public final static RewardTimer[] timers = new RewardTimer[6];
    public static long[] startTimes = new long[6], elapsedTimes = new long[6], baseElapsed = new long[6];

    /**
     * pauseTimer sets wasStopped and onResume consumes it; started makes onStart resume the saved
     * timers only once per process.
     */
    public static boolean wasStopped, started;

    // Revokes the first rewarded add-on whose hour has elapsed.
    public static boolean tryClaimReward(){
        boolean value = false;
        boolean jshellExpired = false;
        Context context = BaseActivity.appContext;
        // The threshold is 60*60*1000 = 3,600,000 ms. Maven is checked first, so when both have
        // reached an hour, one call clears only maven and a second call is needed for jshell.
        if (Prefs.getPrefs().getLong(context.getString(R.string.admob_pref_last_elapsed_reward_maven), 0) >= 60*60*1000){
            value = true;
        }else if (Prefs.getPrefs().getLong(context.getString(R.string.admob_pref_last_elapsed_reward_jshell), 0) >= 60*60*1000){
            value = true;
            jshellExpired = true;
        }
        if (!value){
            return false;
        }
        // Zeroing the elapsed time together with the flag means restartTimers later skips this
        // add-on until grantReward sets the flag again.
        if (jshellExpired){
            Prefs.getPrefs().edit().putLong(context.getString(R.string.admob_pref_last_elapsed_reward_jshell), 0)
                    .putBoolean(context.getString(R.string.pref_reward_addon_jshell), false)
                    .apply();
        }else {
            Prefs.getPrefs().edit().putLong(context.getString(R.string.admob_pref_last_elapsed_reward_maven), 0)
                    .putBoolean(context.getString(R.string.pref_reward_addon_maven), false)
                    .apply();
        }
        return true;
    }

    private final AdColonyRewardListener adColonyRewardListener = new AdColonyRewardListener() {
        @Override
        public void onReward(AdColonyReward reward) {
            ToastUtils.showToast(AdRewardActivity.this, "onRewarded! currency: " + reward.getRewardName() + "  amount: " + reward.getRewardAmount(), Toast.LENGTH_SHORT);
            if (listener != null){
                // The listener is told only when requestAd supplied one, and failedToFill mirrors
                // the SDK's success flag.
                failedToFill = !reward.success();
                listener.onComplete(reward.success());
            }

            logAnalyticsEvent(appContext.getString(R.string.firebase_event_ads_reward));
        }
    };

    /**
     * Runs once from onCreate. It sets initialized in both branches, so the gated methods work
     * even with ads disabled, but it requests the first ad only when ads are enabled.
     */
    private void initializeAds(){
        if (!Application.adsDisabled){
            AdColony.setRewardListener(adColonyRewardListener);
            if (initialized){

            }else {
                initialized = true;
                requestReward();
            }
        }else {
            if (initialized){
            }else {
                initialized = true;
            }
        }
    }
    private final AdColonyInterstitialListener adColonyInterstitialListener =  new AdColonyInterstitialListener() {
        // Ad Callback
        @Override
        public void onClosed(AdColonyInterstitial ad) {
            // Ad closed.
            ToastUtils.showToast(AdRewardActivity.this, "onRewardedVideoAdClosed", Toast.LENGTH_SHORT);
            // Preload the next ad unless both add-ons are already held.
            if (isUpdatePro()){

            }else {
                loadInterstitial();
            }
            listener = null;
        }

        @Override
        public void onRequestFilled(AdColonyInterstitial ad) {
            failedToFill = false;
            // Cache the ad so that a later requestAd can show it without a new request.
            adColonyInterstitial = ad;
            ToastUtils.showToast(AdRewardActivity.this, "onRewardedVideoAdLoaded", Toast.LENGTH_SHORT);
            if (load){
                ad.show();
                load = false;
            }
        }

        private void retryLoadAfterDelay(){
            // Wait 60 minutes before retrying; only one retry is pending at a time.
            handler.removeCallbacks(retryLoad);
            // 1000*60*60 = 3,600,000 ms, one hour.
            handler.postDelayed(retryLoad, 1000*60*60);
        }

        @Override
        public void onRequestNotFilled(AdColonyZone zone) {
            // Failed to load.
            failedToFill = true;
            ToastUtils.showToast(AdRewardActivity.this, "onRewardedVideoAdFailedToLoad", Toast.LENGTH_SHORT);
            // With a waiting requester, report the failure, then checkAndLoad, which requests
            // again only if an expired add-on was just revoked. With no requester, retry in an
            // hour unless both add-ons are held.
            if (listener != null){
                listener.onComplete(false);
                // Couldn't load for that reward. Check for rewards and load the next one.
                checkAndLoad();
            }else if (!isUpdatePro()){
                retryLoadAfterDelay();
            }
        }
    };

    /**
     * Reached from RewardTimer.onFinish through loadIfInitialized, with consumeReward's result as
     * the condition.
     */
    public final void loadIfAllowed(boolean condition){
        if (initialized && condition){
            loadInterstitial();
        }else {
            load = false;
        }
    }

    public final void loadInterstitial(){
        // Avoids a duplicate request while a valid ad is cached; the zone id comes from
        // AdCounters.
        if (adColonyInterstitial == null || adColonyInterstitial.isExpired()){
            AdColony.requestInterstitial(AdCounters.getRewardAdUnitId(), adColonyInterstitialListener);
        }
    }

    public void requestAd(AddonManager.OnSuccessListener listener){
        if (initialized){
            this.listener = listener;
            // Show the loaded ad if it is still valid.
            if (adColonyInterstitial != null && !adColonyInterstitial.isExpired()){
                adColonyInterstitial.show();
            }else {
                load = true;
                // checkAndLoad requests only when tryClaimReward revokes an expired add-on;
                // otherwise it resets load, so the listener waits for a callback that may not
                // come.
                checkAndLoad();
            }
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isPlayServicesAvailable(this)){
            // Posting defers initialization until onCreate has returned.
            handler.post(this::initializeAds);
        }
    }
    public final void checkAndLoad(){
        // The && order means tryClaimReward, which clears saved state, runs only after
        // initialization.
        if (initialized && tryClaimReward()){
            loadInterstitial();
        }else {
            load = false;
        }
    }
    /**
     * Resets base and elapsed so the new hour counts from zero, and cancels the old timer so that
     * two timers never write the same slot.
     */
    public static void startTimer(int rewardId){
        elapsedTimes[rewardId] = 0;
        baseElapsed[rewardId] = 0;
        startTimes[rewardId] = System.currentTimeMillis();
        if (timers[rewardId] != null){
            timers[rewardId].cancel();
        }
        // A 10000 ms interval means the saved elapsed time trails the real time by at most about
        // 10 s.
        timers[rewardId] = new RewardTimer(rewardId, 60*60*1000, 10000);
        timers[rewardId].start();
    }

    /**
     * Ids other than 0, 3 and 5 set nothing.
     */
    public static void grantReward(int id){
        switch (id){
            case 0:
                Prefs.getPrefs().edit().putBoolean(appContext.getString(R.string.pref_reward_addon_theme_dark), true).apply();
                break;
            case 3:
                Prefs.getPrefs().edit().putBoolean(appContext.getString(R.string.pref_reward_addon_maven), true).apply();
                break;
            case 5:
                Prefs.getPrefs().edit().putBoolean(appContext.getString(R.string.pref_reward_addon_jshell), true).apply();
                break;
        }
    }

    /**
     * Granted add-ons resume from their saved elapsed time, and add-ons not granted are skipped.
     * Any other id skips the switch and uses whatever baseElapsed already holds.
     */
    public static void restartTimers(int... ids){
        for (int id : ids){
            switch (id){
                case 3: // Maven
                    if (!Prefs.getPrefs().getBoolean(appContext.getString(R.string.pref_reward_addon_maven), false)){
                        continue;
                    }
                    baseElapsed[id] = Prefs.getPrefs().getLong(appContext.getString(R.string.admob_pref_last_elapsed_reward_maven), 0);
                    break;
                case 5: // JShell
                    if (!Prefs.getPrefs().getBoolean(appContext.getString(R.string.pref_reward_addon_jshell), false)){
                        continue;
                    }
                    baseElapsed[id] = Prefs.getPrefs().getLong(appContext.getString(R.string.admob_pref_last_elapsed_reward_jshell), 0);
                    break;
            }
            // For example, a saved 1,500,000 ms leaves 3,600,000 - 1,500,000 = 2,100,000 ms to
            // run.
            long time = 60*60*1000 - baseElapsed[id];
            timers[id] = new RewardTimer(id, time, 10000);
            timers[id].start();
        }
    }

    /**
     * True only when both the maven and jshell flags are set; it stops preloading and hourly
     * retries.
     */
    public final boolean isUpdatePro(){
        return Prefs.getPrefs().getBoolean(getString(R.string.pref_reward_addon_maven), false)
                && Prefs.getPrefs().getBoolean(getString(R.string.pref_reward_addon_jshell), false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!started){
            if (!isPlayServicesAvailable(this)){
                return;
            }
            // startTimes are set to now right after the timers are created, so the first tick
            // reports base plus the time since this start.
            restartTimers(3, 5); // Resume the saved timers once per process.
            startTimes[3] = System.currentTimeMillis();
            startTimes[5] = System.currentTimeMillis();
            started = true;
        }
        // Rebinding on every start lets the static timers reach the visible instance.
        RewardTimer.bindActivity(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(retryLoad);
        // Unbinds only if this instance is the bound one, so destroying an older activity keeps a
        // newer binding.
        if (RewardTimer.activityRef != null && RewardTimer.activityRef.get() == this){
            RewardTimer.bindActivity(null);
        }
    }

    public static class RewardTimer extends CountDownTimer{

        public final int index;
        /**
         * Weak so that the static timers do not keep a destroyed activity alive.
         */
        public static WeakReference<AdRewardActivity> activityRef;

        public static void bindActivity(AdRewardActivity activity){
            storeActivity(activity);
        }

        public RewardTimer(int index, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            DebugLog.logInfo("TIMER1", millisInFuture + "");
            this.index = index;
        }

        public static void applyRewardState(boolean reward){
            loadIfInitialized(activityRef.get(), reward);
        }

        public static void storeActivity(AdRewardActivity activity){
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Only slots 3 and 5 are saved; the other ids write nothing.
         */
        public final void saveElapsed(int id){
            switch (id){
                case 3:
                    Prefs.getPrefs().edit().putLong(appContext.getString(R.string.admob_pref_last_elapsed_reward_maven),
                            getElapsedTimes()[3]).apply();
                    break;
                case 5:
                    Prefs.getPrefs().edit().putLong(appContext.getString(R.string.admob_pref_last_elapsed_reward_jshell),
                            getElapsedTimes()[5]).apply();
                    break;
            }
        }

        @Override
        public void onFinish() {
            DebugLog.logInfo("TIMER1", "FINISH\t" + getElapsedTimes()[index] + "\t" + index);
            // Example: base 1,500,000 with a finish 2,100,000 ms after start gives 3,600,000,
            // which meets tryClaimReward's one-hour threshold.
            getElapsedTimes()[index] = (getBaseElapsed()[index] + System.currentTimeMillis()) - getStartTimes()[index];
            saveElapsed(index);
            // The revoke result is applied on the UI thread, where loadIfAllowed requests an ad
            // only if the activity is initialized and an add-on was revoked.
            boolean reward = AdRewardActivity.consumeReward();
            if (activityRef != null && activityRef.get() != null){
                activityRef.get().runOnUiThread(() -> applyRewardState(reward));
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            DebugLog.logInfo("TIMER1", "ELAPSED\t" + getElapsedTimes()[index] + "\t" + (System.currentTimeMillis() - getStartTimes()[index]) + "\t" + index);
            getElapsedTimes()[index] = ((getBaseElapsed()[index] + System.currentTimeMillis())) - getStartTimes()[index];
            saveElapsed(index);
        }
    }
    public static void loadIfInitialized(AdRewardActivity activity, boolean reward){
        activity.loadIfAllowed(reward);
    }
    public static boolean consumeReward(){
        return tryClaimReward();
    }
    public static long[] getElapsedTimes(){
        return elapsedTimes;
    }
    public static long[] getStartTimes(){
        return startTimes;
    }
    public static long[] getBaseElapsed() {
        return baseElapsed;
    }

    @Override
    public void pauseTimer() {
        super.pauseTimer();
        // Cancels every timer; their elapsed times were already saved by the last tick.
        for (CountDownTimer timer : timers){
            if (timer != null){
                timer.cancel();
            }
        }
        wasStopped = true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isPlayServicesAvailable(this)){
            return;
        }
        if (wasStopped){
            for (CountDownTimer timer : timers){
                if (timer != null){
                    timer.cancel();
                }
            }
            // Carry the elapsed times over as the new base.
            baseElapsed = Arrays.copyOf(elapsedTimes, elapsedTimes.length);
            // Restart the clocks from now.
            startTimes[3] = System.currentTimeMillis();
            startTimes[5] = System.currentTimeMillis();
            // Resume timer for current task(s) and account for base time before.
            restartTimers(3, 5);
            wasStopped = false;
        }
        // Runs on every resume, so an add-on that expired while the app was away is revoked and an
        // ad is requested.
        checkAndLoad();
    }

    /**
     * Called once from initializeAds. If both add-ons are held it loads only when one has expired;
     * otherwise it preloads.
     */
    public void requestReward(){
        boolean alreadyClaimed = isUpdatePro();
        if (!alreadyClaimed){
            loadInterstitial();
        }else {
            checkAndLoad();
        }
    }
}
