/*
 * Counts app runs to decide when an ad should be shown, and supplies AdColony options and zone
 * ids. updateAdCounters raises the shared run counter. Once the counter passes
 * Application.totalRuns plus the threshold, it resets the counter, sets a show-ad preference and
 * raises the threshold. All changed values are written to preferences through one editor. The id
 * getters choose between test and live ids through isTestMode, and getAllAdUnitIds collects them.
 */
package app.ads2;

import android.content.Context;
import android.content.SharedPreferences;

import app.io.DebugLog;
import settings.Prefs;

import com.zennotor.igneous.Application;
import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.process.ProcessService;

import java.util.concurrent.atomic.AtomicInteger;

import com.adcolony.sdk.AdColonyAppOptions;

public class AdCounters {

    public static void updateAdCounters(Context context, AtomicInteger atomicTotalRuns, AtomicInteger thresh) {
        boolean addToIncrement = false;
        boolean increaseThresh = false;
        long runs = atomicTotalRuns.incrementAndGet();
        // Example: with Application.totalRuns 10 and thresh 4, runs 1 to 14 do nothing and run 15
        // triggers, since 15 > 14.
        if (runs > Application.totalRuns + thresh.get()) {
            DebugLog.logInfo(ProcessService.class.getSimpleName(), "Show Ad");
            atomicTotalRuns.set(0);
            addToIncrement = true;
            // The threshold grows by 2 only while it is below 50, so it can stop at 50 or 51; for
            // example 49 becomes 51 and then stays there.
            if (thresh.get() < 50) {
                thresh.set(thresh.get() + 2);
                increaseThresh = true;
            }
        }
        // Preferences come from BaseActivity.appContext when it is set, but the key strings still
        // come from the passed context.
        Context contextToUse = BaseActivity.appContext == null ? context : BaseActivity.appContext;
        SharedPreferences.Editor editor = Prefs.getPreferences(contextToUse).edit();
        // Written on every call, so right after a trigger the stored count is 0.
        editor.putInt(context.getString(R.string.pref_total_runs), atomicTotalRuns.get());
        if (addToIncrement) {
            editor.putBoolean(context.getString(R.string.admob_pref_show_add), true);
        }
        if (increaseThresh) {
            editor.putInt(context.getString(R.string.pref_total_runs_threshold), thresh.get());
        }
        editor.apply();
    }

    public static AdColonyAppOptions getAdRequestConfig() {
        return new AdColonyAppOptions()
                .setPrivacyFrameworkRequired("GDPR", true)
                .setPrivacyConsentString("GDPR", "1")
                .setPrivacyFrameworkRequired("COPPA", true)
                .setPrivacyFrameworkRequired("CCPA", true)
                .setPrivacyConsentString("CCPA", "1")
                .setKeepScreenOn(true);
    }

    public static boolean isTestMode() {
        // Always false, so every id getter returns a non-test branch.
        return false;
    }

    public static String getBannerAdUnitId(boolean firstLocation) {
        return isTestMode() ? "YOUR_ZONE_ID_1" : firstLocation ? "YOUR_ZONE_ID_2" : "YOUR_ZONE_ID_3";
    }

    public static String getInterstitialAdUnitId() {
        return isTestMode() ? "YOUR_ZONE_ID_4" : "YOUR_ZONE_ID_5";
    }

    public static String getRewardAdUnitId() {
        return isTestMode() ? "YOUR_ZONE_ID_6" : "YOUR_ZONE_ID_7";
    }

    /**
     * The order is reward, interstitial, first-location banner, second-location banner.
     */
    public static String[] getAllAdUnitIds() {
        return new String[]{
                getRewardAdUnitId(), getInterstitialAdUnitId(),
                getBannerAdUnitId(true), getBannerAdUnitId(false)
        };
    }
}
