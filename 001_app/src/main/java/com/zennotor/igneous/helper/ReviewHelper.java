package com.zennotor.igneous.helper;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.review.ReviewInfo;
import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.ui.Flags;

import m6.g_2;

import settings.Prefs;

import s5.b_2;

import y5.d_2;

public class ReviewHelper {

    public static s5.a_2 reviewManager;
    public static ReviewInfo reviewInfo;
    public static boolean eligible;

    /**
     * The manager is created and review info requested only when eligible. The result arrives in
     * onReviewInfoLoaded.
     */
    public static void preloadReviewInfo(Context context) {
        if (checkEligibility()) {
            ReviewHelper.reviewManager = b_2.a(context);

            ReviewHelper.reviewManager.b().a(result -> onReviewInfoLoaded(result));
        }
    }

    public static boolean isEligible() {
        return eligible;
    }

    /**
     * On success the info is stored for launchReviewFlow. On failure the error is reported and
     * printed, and reviewInfo stays unchanged.
     */
    public static void onReviewInfoLoaded(d_2 result) {
        if (result.i())
            ReviewHelper.reviewInfo = (ReviewInfo) result.g();
        else {
            //  Handler Error
            if (result.f() != null) {
                g_2.b().e(new Exception(result.f()));
                result.f().printStackTrace();
            }
        }
    }

    public static void onReviewFlowFinished(Activity activity, d_2 result) {
        // Cleared so that another launch needs a fresh preload first.
        reviewManager = null;
        reviewInfo = null;

        //  Record time
        Prefs.get().edit().putLong(activity.getString(R.string.pref_last_interval), new Date().getTime()).apply();
    }

    /**
     * Also caches the result in eligible. Requires the flag, a LogHelper duration of at least
     * ONE_HOUR, and seven days since the last finished flow.
     */
    public static boolean checkEligibility() {
        // 0 means no flow has finished yet, so the seven-day wait is skipped.
        long lastInterval = Prefs.get().getLong(BaseActivity.appContext.getString(R.string.pref_last_interval), 0);
        long now = new Date().getTime();

        // At most once every seven days
        return eligible = Flags.enabled && (LogHelper.getDuration().value >= LogHelper.Duration.ONE_HOUR.value) && (lastInterval == 0 || now - lastInterval >= TimeUnit.DAYS.toMillis(7));
    }

    public static void launchReviewFlow(Activity activity) {
        // Does nothing until checkEligibility has passed and preloading has stored both objects.
        if (eligible && reviewManager != null && reviewInfo != null)
            reviewManager.a(activity, reviewInfo).a(result -> onReviewFlowFinished(activity, result));
    }


}
