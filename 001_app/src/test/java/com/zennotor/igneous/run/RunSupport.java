package com.zennotor.igneous.run;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.TestPurchases;
import com.zennotor.igneous.AppDriver;
import com.zennotor.igneous.CustomOutputEditText;
import com.zennotor.igneous.OutputActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.addons.AddonManager;
import com.zennotor.igneous.addons.cmd.CommandLineImpl;
import com.zennotor.igneous.builder.ProjectBuilder;
import com.zennotor.igneous.fragments.dialog.OpenDialogFragment;
import com.zennotor.igneous.fragments.dialog.SetupSupport;
import com.zennotor.igneous.process.ProcessOutputManager;
import com.zennotor.igneous.process.ProcessService;
import com.zennotor.igneous.screen.main.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.billing.BillingManager;
import app.launch.Launcher;
import classmodel.ExploreCoordinator;
import core.AppDirs;

/**
 * Runs the app for run's tests as a device would: a new process, the process service run by "the
 * system" (created once, bound with its binder, started through onStartCommand), and screens
 * brought to the front as FLAG_ACTIVITY_REORDER_TO_FRONT asks.
 */
final class RunSupport {

    /** The process service of this test's app. */
    static ProcessService service;
    private static int startId;

    private RunSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A new process of a new install: the statics of the store and of the process service and the
     * Console outlive a test in Robolectric's sandbox, so they get a new process's values; the
     * process service is then run as the system runs it.
     */
    static void newProcess() {
        SetupSupport.newInstall();
        resetStatics();
        service = Robolectric.buildService(ProcessService.class).create().get();
        startId = 0;
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), ProcessService.class), service.onBind(null));
    }

    /**
     * The end of the test's process: the service is destroyed, which ends the programs still
     * running, and the statics get a new process's values for the tests that follow.
     */
    static void endProcess() {
        if (service != null) {
            service.onDestroy();
            for (app.process.ProcessEntry entry : new java.util.ArrayList<>(service.getProcesses())) {
                try {
                    entry.getProcess().waitFor(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            service = null;
        }
        resetStatics();
    }

    private static void resetStatics() {
        TestPurchases.clear();
        AddonManager.installedAddons = new Launcher[0];
        AddonManager.enabledAddonIds.clear();
        AddonManager.addonDialog = null;
        AddonManager.loaded = false;
        AddonManager.purchasesChecked = false;
        BillingManager.clearInstance();
        ProcessService.outputManager.getOutputs().clear();
        ProcessService.outputManager.getFlags().clear();
        ProcessService.runSessionId = ProcessService.cmdSessionId = ProcessService.gradleSessionId = -1;
        ProcessOutputManager.idCounter = 0;
        OutputActivity.outputs = null;
        OutputActivity.runStates = null;
        CustomOutputEditText.streamCache.clear();
        CustomOutputEditText.activeStream = null;
        CommandLineImpl.instance = null;
    }

    /**
     * Hands the service's starts to it. Robolectric records binds as started services too; only a
     * start carries the run's extras.
     */
    static void deliverStarts() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(ProcessService.class.getName()) && intent.getExtras() != null) {
                service.onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /** Waits while the app's threads and processes work, the main looper's clock moving on. */
    static void waitFor(BooleanSupplier condition, long timeoutMs) {
        AppDriver.waitFor(() -> {
            deliverStarts();
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        }, timeoutMs);
    }

    static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() > end, ms + 5000);
    }

    /**
     * A new install whose user writes the project's files (name relative to src, then text) into
     * the default workspace, installs the VM in the first-run setup, then opens the project from
     * the Open dialog; returns once its build has found the main class. Call newProcess first.
     */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> startWithProject(String project, String... files) throws IOException {
        ActivityController<MainActivity> main = (ActivityController<MainActivity>) AppDriver.start(new Intent(Intent.ACTION_MAIN));
        File src = new File(AppDirs.getStorageDir(), app().getString(R.string.misc_projects) + "/" + project + "/src");
        for (int i = 0; i < files.length; i += 2) {
            File file = new File(src, files[i]);
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), files[i + 1]);
        }
        SetupSupport.installVm(main.get());
        MainActivity activity = main.get();
        menu(activity, R.id.action_open);
        OpenDialogFragment open = dialog(activity, activity.getString(R.string.tag_open));
        Spinner projects = open.getDialog().findViewById(R.id.spinner_project);
        for (int i = 0; i < open.projectAdapter.getCount(); i++) {
            if (open.projectAdapter.getText(i).toString().equals(project)) projects.setSelection(i);
        }
        idle(100);
        press(open, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> MainActivity.projectHolder.getCurrentProject() != null && !ExploreCoordinator.isExploring()
                && ProjectBuilder.getInstance().isReady()
                && !MainActivity.projectHolder.getCurrentProject().getProperties().getMainClass().isEmpty(), 60000);
        return main;
    }

    /** Picks an item of the screen's options menu once it is enabled; whether the click was taken. */
    static boolean menu(Activity activity, int itemId) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        waitFor(() -> toolbar.getMenu().findItem(itemId) != null && toolbar.getMenu().findItem(itemId).isEnabled(), 20000);
        boolean taken = toolbar.getMenu().performIdentifierAction(itemId, 0);
        idle(100);
        return taken;
    }

    /**
     * The system's part when a screen starts another with FLAG_ACTIVITY_REORDER_TO_FRONT: the screen
     * stops, and the other comes to the front (a new one when none is alive).
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> front(ActivityController<? extends Activity> from, ActivityController<T> to) {
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        assertTrue("no screen started by " + from.get(), intent != null);
        from.pause().stop();
        if (to == null) {
            to = (ActivityController<T>) AppDriver.open(intent);
        } else {
            to.restart();
            to.newIntent(intent);
            to.resume();
        }
        idle(100);
        return to;
    }

    static CustomOutputEditText console(ActivityController<OutputActivity> console) {
        return console.get().findViewById(R.id.core);
    }

    /** Types a line into the console, as the keyboard commits it, and Enter. */
    static void type(CustomOutputEditText core, String line) {
        InputConnection input = core.onCreateInputConnection(new EditorInfo());
        input.commitText(line, 1);
        input.commitText("\n", 1);
    }

    /** Waits for the console to show exactly the text. */
    static void awaitConsole(CustomOutputEditText core, String text) {
        try {
            waitFor(() -> core.getText().toString().equals(text), 30000);
        } catch (AssertionError e) {
            throw new AssertionError("the console never showed \"" + text + "\" but:\n" + core.getText());
        }
    }

    static void awaitText(CustomOutputEditText core, String text) {
        try {
            waitFor(() -> core.getText().toString().contains(text), 30000);
        } catch (AssertionError e) {
            throw new AssertionError("the console never showed \"" + text + "\":\n" + core.getText());
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends DialogFragment> T dialog(FragmentActivity activity, String tag) {
        Fragment[] found = new Fragment[1];
        waitFor(() -> (found[0] = find(activity.getSupportFragmentManager(), tag)) != null && found[0].isResumed(), 10000);
        return (T) found[0];
    }

    private static Fragment find(FragmentManager manager, String tag) {
        for (Fragment fragment : manager.getFragments()) {
            if (tag.equals(fragment.getTag())) return fragment;
            Fragment child = find(fragment.getChildFragmentManager(), tag);
            if (child != null) return child;
        }
        return null;
    }

    static void press(DialogFragment dialog, int which) {
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        idle(100);
    }

    /** The view of a list row, laid out in sight. */
    static android.view.View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(list.getWidth(), android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(list.getHeight(), android.view.View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertTrue("row " + position + " not shown", holder != null);
        return holder.itemView;
    }
}
