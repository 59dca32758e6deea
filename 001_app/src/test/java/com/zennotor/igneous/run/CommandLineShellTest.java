package com.zennotor.igneous.run;

import static com.zennotor.igneous.run.RunSupport.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.android.billingclient.api.TestPurchases;
import com.zennotor.igneous.AppDriver;
import com.zennotor.igneous.CustomOutputEditText;
import com.zennotor.igneous.OutputActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.screen.main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.billing.BillingManager;
import settings.Prefs;

/** The command line's own shell (no VM needed): its answers, its end, and the Console's line limit. */
@RunWith(RobolectricTestRunner.class)
public class CommandLineShellTest {

    @After
    public void endProcess() {
        RunSupport.endProcess();
    }

    /** A paid command line, opened from the tools sheet once the purchase is restored. */
    @SuppressWarnings("unchecked")
    private static ActivityController<OutputActivity> openCommandLine() {
        newProcess();
        TestPurchases.pay(BillingManager.PRODUCT_MAIN_TOOLS);
        Prefs.get(app()).edit().putBoolean(app().getString(R.string.pref_init), true)
                .putBoolean(app().getString(R.string.pref_tip_show), false).commit();
        ActivityController<MainActivity> main = (ActivityController<MainActivity>) AppDriver.start(new Intent(Intent.ACTION_MAIN));
        waitFor(() -> main.get().findViewById(R.id.iconCmdPaid).getVisibility() == View.GONE, 10000);
        main.get().findViewById(R.id.cmd).performClick();
        ActivityController<OutputActivity> console = front(main, null);
        awaitConsole(console(console), "Igneous built-in Command Line\nType --help for more info\n\n> ");
        return console;
    }

    @Test
    public void invalidLineIsAnsweredAndTheShellGoesOnUntilExit() {
        ActivityController<OutputActivity> console = openCommandLine();
        CustomOutputEditText core = console(console);
        type(core, "hello");
        awaitText(core, "Invalid input\nType --help for more info\n");
        awaitText(core, ">\t");
        // A blank line is passed over, and the shell still answers the next one.
        type(core, "   ");
        type(core, "--help");
        awaitText(core, "--help\nUsage: <command> ...\nwhere commands include:\njavac\njar\n");
        type(core, "exit");
        awaitText(core, "Process finished with exit code 0");
        assertEquals(app().getString(R.string.content_description_thread_terminated),
                console.get().findViewById(R.id.indicator_thread).getContentDescription());
    }

    @Test
    public void consoleKeepsItsLineLimitAsOutputComesAndWhenShownAgain() {
        ActivityController<OutputActivity> console = openCommandLine();
        // The limit as the settings store it.
        Prefs.get().edit().putInt(app().getString(R.string.pref_console_limit), 3).commit();
        type(console(console), "--help");
        awaitText(console(console), "javap\nexit\n>\t");
        assertEquals("javap\nexit\n>\t", console(console).getText().toString());

        // Turned, the Console is made again from the thread's whole output, still limited (its
        // window shows again, which Robolectric's recreate leaves out).
        console.recreate().visible().windowFocusChanged(true);
        idle(200);
        assertEquals("javap\nexit\n>\t", console(console).getText().toString());
    }
}
