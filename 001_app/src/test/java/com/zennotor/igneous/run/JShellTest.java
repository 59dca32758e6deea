package com.zennotor.igneous.run;

import static com.zennotor.igneous.run.RunSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zennotor.igneous.AppDriver;
import com.zennotor.igneous.CustomOutputEditText;
import com.zennotor.igneous.OutputActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.addons.AddonAdapter;
import com.zennotor.igneous.fragments.dialog.AddonDialogFragment;
import com.zennotor.igneous.fragments.dialog.SetupSupport;
import com.zennotor.igneous.screen.main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import settings.Prefs;

/**
 * Job 19: JShell (add-on 5), unlocked by a rewarded ad and installed from its module, runs on the
 * VM from the main menu; lines typed in the Console are evaluated.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SetupSupport.RealSymlink.class)
public class JShellTest {

    @After
    public void endProcess() {
        RunSupport.endProcess();
    }

    /** Opens the add-ons from the main menu and taps JShell's row. */
    private static AddonDialogFragment tapJShellAddon(MainActivity activity) {
        assertTrue(menu(activity, R.id.action_addon));
        AddonDialogFragment addons = dialog(activity, activity.getString(R.string.tag_addons));
        RecyclerView list = addons.getDialog().findViewById(R.id.recycler_view);
        row(list, ((AddonAdapter) list.getAdapter()).positionsById.get(5)).performClick();
        idle(300);
        return addons;
    }

    @Test
    public void unlockedJShellEvaluatesTypedLines() throws Exception {
        newProcess();
        @SuppressWarnings("unchecked")
        ActivityController<MainActivity> main = (ActivityController<MainActivity>) AppDriver.start(new Intent(Intent.ACTION_MAIN));
        SetupSupport.installVm(main.get());
        MainActivity activity = main.get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        // Behind its gate: the menu item is off, and the add-on asks for a rewarded ad first.
        assertFalse(toolbar.getMenu().findItem(R.id.action_run_jshell).isEnabled());
        AddonDialogFragment addons = tapJShellAddon(activity);
        DialogFragment reward = dialog(activity, activity.getString(R.string.tag_confirm));
        press(reward, DialogInterface.BUTTON_NEGATIVE);
        press(addons, DialogInterface.BUTTON_POSITIVE);
        assertFalse(Prefs.get().getBoolean(activity.getString(R.string.pref_jshell_installed), false));

        // With the ad's reward granted, the add-on downloads its module and installs.
        Prefs.get().edit().putBoolean(activity.getString(R.string.pref_reward_addon_jshell), true).commit();
        addons = tapJShellAddon(activity);
        waitFor(() -> Prefs.get().getBoolean(activity.getString(R.string.pref_jshell_installed), false), 30000);
        press(addons, DialogInterface.BUTTON_POSITIVE);

        assertTrue(menu(activity, R.id.action_run_jshell));
        ActivityController<OutputActivity> console = front(main, null);
        CustomOutputEditText core = console(console);
        awaitText(core, "jshell> ");
        type(core, "1+1");
        // JShell's line reader may follow its prompt with " \b", as it does on some machines.
        awaitText(core, "1+1\n$1 ==> 2\n");
    }
}
