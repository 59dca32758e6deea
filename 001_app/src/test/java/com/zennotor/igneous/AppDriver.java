package com.zennotor.igneous;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Drives the app as a user starts it: the launcher activity, then the screens it opens. */
public final class AppDriver {

    private AppDriver() {
    }

    /** Runs the main looper until the condition holds, letting the app's own threads work. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the launcher activity with the given intent and returns the screen the splash opens. */
    public static ActivityController<? extends Activity> start(Intent launch) {
        // Statics outlive a test in Robolectric's sandbox; a start is a new process, so the
        // preferences store of the previous test's app is dropped.
        settings.Prefs.preferences = null;
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch)
                .setup().windowFocusChanged(true);
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null, 15000);
        return open(next[0]);
    }

    /** Opens the activity that an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
