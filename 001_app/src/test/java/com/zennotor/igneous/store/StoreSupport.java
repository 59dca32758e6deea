package com.zennotor.igneous.store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.zennotor.igneous.AdRewardActivity;
import com.zennotor.igneous.AppDriver;
import com.zennotor.igneous.InterstitialAdActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.SplashActivity;
import com.zennotor.igneous.addons.AddonManager;
import com.zennotor.igneous.fragments.dialog.AddonDialogFragment;
import com.zennotor.igneous.helper.ReviewHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import app.billing.BillingManager;
import app.launch.Launcher;
import settings.SettingsFragment;

/** Drives the store, ads and settings screens as a user does. */
final class StoreSupport {

    private StoreSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's own preference store (settings.Prefs). */
    static SharedPreferences prefs() {
        return app().getSharedPreferences(settings.Prefs.NAME, Context.MODE_PRIVATE);
    }

    /** A user back after the first-run setup: its flags are set and the tips are turned off. */
    static SharedPreferences.Editor setupDone() {
        return prefs().edit()
                .putBoolean(app().getString(R.string.pref_init), true)
                .putBoolean(app().getString(R.string.pref_jdk_installed), true)
                .putBoolean(app().getString(R.string.pref_tip_installed), true)
                .putBoolean(app().getString(R.string.pref_tip_show), false);
    }

    /**
     * A workspace with one project, demo, whose src/Main.java was open in the editor when the
     * user left: the workspace, the project and its page as the app saved them.
     */
    static File projectWithOpenPage(SharedPreferences.Editor prefs) throws IOException {
        File workspace = new File(app().getFilesDir(), "ws");
        File main = new File(workspace, "demo/src/Main.java");
        main.getParentFile().mkdirs();
        Files.write(main.toPath(), "public class Main {\n}\n".getBytes());
        String project = workspace.getPath() + "_demo";
        prefs.putString(app().getString(R.string.pref_workspace), workspace.getPath())
                .putString(workspace.getPath() + app().getString(R.string.pref_project), "demo")
                .putString(project + app().getString(R.string.pref_pages), main.getPath())
                .putString(project + app().getString(R.string.pref_page_selected), main.getPath())
                .commit();
        return main;
    }

    /**
     * Statics of the store, ads and settings classes outlive a test in Robolectric's sandbox; a
     * start is a new process, so they are set back to a new process's values.
     */
    static void newProcess() {
        AddonManager.installedAddons = new Launcher[0];
        AddonManager.enabledAddonIds.clear();
        AddonManager.addonDialog = null;
        AddonManager.loaded = false;
        AddonManager.purchasesChecked = false;
        BillingManager.clearInstance();
        AddonDialogFragment.adapter = null;
        if (InterstitialAdActivity.timer != null) InterstitialAdActivity.timer.cancel();
        InterstitialAdActivity.timer = null;
        InterstitialAdActivity.initialized = InterstitialAdActivity.adReady = InterstitialAdActivity.showRequested = false;
        InterstitialAdActivity.paused = InterstitialAdActivity.resumePending = false;
        InterstitialAdActivity.savedElapsed = InterstitialAdActivity.lastTickTime = InterstitialAdActivity.elapsed = 0;
        for (int i = 0; i < AdRewardActivity.timers.length; i++) {
            if (AdRewardActivity.timers[i] != null) AdRewardActivity.timers[i].cancel();
            AdRewardActivity.timers[i] = null;
        }
        AdRewardActivity.startTimes = new long[6];
        AdRewardActivity.elapsedTimes = new long[6];
        AdRewardActivity.baseElapsed = new long[6];
        AdRewardActivity.wasStopped = AdRewardActivity.started = false;
        ReviewHelper.reviewManager = null;
        ReviewHelper.reviewInfo = null;
        ReviewHelper.eligible = false;
        SettingsFragment.pendingActions.clear();
    }

    /** Starts the app from its launcher activity; the main screen it opens, once idle. */
    static ActivityController<? extends Activity> start() {
        newProcess();
        ActivityController<? extends Activity> main = AppDriver.start(new Intent(app(), SplashActivity.class));
        idle(300);
        return main;
    }

    /** Lets the main looper and the app's threads run for a while. */
    static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        AppDriver.waitFor(() -> System.currentTimeMillis() > end, ms + 5000);
    }

    /** Taps an item of the options menu in the screen's toolbar; false when it is disabled. */
    static boolean tapMenu(Activity activity, int itemId) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        boolean done = toolbar.getMenu().performIdentifierAction(itemId, 0);
        idle(100);
        return done;
    }

    /** The screen the activity started last, opened as the system would. */
    static ActivityController<? extends Activity> next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) throw new AssertionError("no activity started by " + activity);
        ActivityController<? extends Activity> next = AppDriver.open(intent);
        idle(100);
        return next;
    }

    /** The first fragment of the type among the activity's fragments and theirs, or null. */
    static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        return find(activity.getSupportFragmentManager(), type);
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
            T child = find(fragment.getChildFragmentManager(), type);
            if (child != null) return child;
        }
        return null;
    }

    /** Waits until a fragment of the type is shown. */
    static <T extends Fragment> T await(FragmentActivity activity, Class<T> type) {
        AppDriver.waitFor(() -> find(activity, type) != null && find(activity, type).isResumed(), 10000);
        return find(activity, type);
    }

    /** Presses a button (DialogInterface.BUTTON_*) of a dialog fragment's alert dialog. */
    static void press(DialogFragment dialog, int which) {
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        idle(100);
    }

    /** The view of a list row, scrolled into sight. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) throw new AssertionError("row " + position + " not shown");
        return holder.itemView;
    }

    /** Taps the entry of a preference on a settings screen. */
    static void tapPreference(PreferenceFragmentCompat screen, String key) {
        RecyclerView list = screen.getListView();
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        row(list, position).performClick();
        idle(100);
    }
}
