/*
 * Gates and drives an in-app review prompt through the Play review API, keeping all of its state
 * in static fields. preloadReviewInfo checks eligibility, then creates a ReviewManager and
 * requests review info asynchronously, and onReviewInfoLoaded stores the result or logs the
 * failure. launchReviewFlow shows the prompt only when the eligible flag, the manager and the info
 * are all set. onReviewFlowFinished then clears the manager and the info and stores the current
 * time, which restarts the seven-day gap. Calls must come in that order: preload first, and launch
 * only after the info has arrived.
 */
package com.zennotor.igneous.helper;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.review.ReviewInfo;
import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.ui.Flags;

import logging.Logger;

import settings.Prefs;

import com.google.android.play.core.review.ReviewManagerFactory;

import com.google.android.gms.tasks.Task;

public class ReviewHelper {

    public static com.google.android.play.core.review.ReviewManager reviewManager;
    public static ReviewInfo reviewInfo;
    public static boolean eligible;

    public static void preloadReviewInfo(Context context) {
        if (checkEligibility()) {
            ReviewHelper.reviewManager = ReviewManagerFactory.create(context);

            ReviewHelper.reviewManager.requestReviewFlow().addOnCompleteListener(result -> onReviewInfoLoaded(result));
        }
    }

    public static boolean isEligible() {
        return eligible;
    }

    public static void onReviewInfoLoaded(Task<ReviewInfo> result) {
        if (result.isSuccessful())
            ReviewHelper.reviewInfo = result.getResult();
        else {
            //  Handler Error
            if (result.getException() != null) {
                Logger.getInstance().recordException(new Exception(result.getException()));
                result.getException().printStackTrace();
            }
        }
    }

    public static void onReviewFlowFinished(Activity activity, Task<Void> result) {
        // These are cleared so that a later launch does nothing until preloadReviewInfo loads
        // fresh info.
        reviewManager = null;
        reviewInfo = null;

        //  Record time
        Prefs.get().edit().putLong(activity.getString(R.string.pref_last_interval), new Date().getTime()).apply();
    }

    public static boolean checkEligibility() {
        long lastInterval = Prefs.get().getLong(BaseActivity.appContext.getString(R.string.pref_last_interval), 0);
        // Eligibility needs three things: the Flags switch on, a LogHelper duration of at least
        // ONE_HOUR, and either no recorded prompt (a stored 0) or at least seven days (604,800,000
        // ms) since the last one. The result is also written to eligible, which launchReviewFlow
        // reads.
        long now = new Date().getTime();

        // At most once every seven days
        return eligible = Flags.enabled && (LogHelper.getDuration().value >= LogHelper.Duration.ONE_HOUR.value) && (lastInterval == 0 || now - lastInterval >= TimeUnit.DAYS.toMillis(7));
    }

    public static void launchReviewFlow(Activity activity) {
        if (eligible && reviewManager != null && reviewInfo != null)
            reviewManager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener(result -> onReviewFlowFinished(activity, result));
    }


}
