package com.zennotor.igneous.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zennotor.igneous.R;

import java.util.concurrent.TimeUnit;

import settings.Prefs;

/**
 * Logs how long the app has been in use: every logInterval ms the interval is added to the total
 * kept in the prefs. ReviewHelper asks getDuration before it offers a review.
 */
public class LogHelper {

    public enum Duration {
        NONE(0), ONE_HOUR(TimeUnit.HOURS.toMillis(1));

        public final long value;

        Duration(long value) {
            this.value = value;
        }
    }

    /**
     * Set from the remote config; a change takes effect from the next log.
     */
    public static long logInterval = 60000;
    public static long totalTime;
    public static Handler handler;

    /**
     * Loads the logged total, runs onLoaded (which may read getDuration), and starts logging once
     * per process.
     */
    public static void init(Context context, Runnable onLoaded) {
        totalTime = Prefs.get(context).getLong(context.getString(R.string.pref_usage_time), 0);
        onLoaded.run();
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
            scheduleLog(context.getApplicationContext());
        }
    }

    public static void scheduleLog(Context context) {
        long interval = logInterval;
        handler.postDelayed(() -> {
            totalTime += interval;
            Prefs.get(context).edit().putLong(context.getString(R.string.pref_usage_time), totalTime).apply();
            scheduleLog(context);
        }, interval);
    }

    public static Duration getDuration() {
        return totalTime >= Duration.ONE_HOUR.value ? Duration.ONE_HOUR : Duration.NONE;
    }
}
