/*
 * Starts the app, installs the VM and writes Hello.java into a folder under the app directory.
 * While the product is unpaid, the tools sheet's command line opens the add-ons dialog, and
 * tapping add-on 6 leaves it uninstalled and the paid icon showing. After TestPurchases.pay, the
 * same tap sets the installed preference and hides the icon, and the command line then opens the
 * Console. In the Console, javac compiles Hello.java and javap prints the members of the compiled
 * class.
 */
package com.zennotor.igneous.run;

import static com.zennotor.igneous.run.RunSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.TestPurchases;
import com.zennotor.igneous.AppDriver;
import com.zennotor.igneous.CustomOutputEditText;
import com.zennotor.igneous.OutputActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.addons.AddonAdapter;
import com.zennotor.igneous.fragments.dialog.AddonDialogFragment;
import com.zennotor.igneous.fragments.dialog.SetupSupport;
import com.zennotor.igneous.screen.main.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.billing.BillingManager;
import core.AppDirs;
import settings.Prefs;

/**
 * Job 18: the command line (add-on 6) from the tools sheet, behind its purchase; it runs the VM's
 * javac and javap through JdtProcessLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SetupSupport.RealSymlink.class)
public class CommandLineTest {

    @After
    public void endProcess() {
        RunSupport.endProcess();
    }

    /** Taps the command line's row in the add-ons dialog the tools sheet opened. */
    private static void tapCommandLineAddon(MainActivity activity) {
        AddonDialogFragment addons = dialog(activity, activity.getString(R.string.tag_addons));
        RecyclerView list = addons.getDialog().findViewById(R.id.recycler_view);
        // positionsById maps an add-on id to its adapter position; 6 gives the command line's row.
        row(list, ((AddonAdapter) list.getAdapter()).positionsById.get(6)).performClick();
        idle(300);
    }

    @Test
    public void paidCommandLineCompilesAndRunsTools() throws Exception {
        newProcess();
        @SuppressWarnings("unchecked")
        ActivityController<MainActivity> main = (ActivityController<MainActivity>) AppDriver.start(new Intent(Intent.ACTION_MAIN));
        SetupSupport.installVm(main.get());
        MainActivity activity = main.get();
        // The sources go in a folder under the app directory, and the commands below name them by
        // absolute path.
        File dir = new File(AppDirs.getDirectory(), "hello");
        dir.mkdirs();
        Files.writeString(new File(dir, "Hello.java").toPath(),
                "public class Hello {\n    public static void main(String[] args) {\n        System.out.println(\"hi\");\n    }\n}\n");

        // Unpaid, the tools sheet's command line opens the add-ons, and its purchase can't be made.
        View cmd = activity.findViewById(R.id.cmd);
        // The paid icon on the tools sheet's command line stays visible until the add-on is
        // unlocked.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iconCmdPaid).getVisibility());
        cmd.performClick();
        tapCommandLineAddon(activity);
        assertFalse(Prefs.get().getBoolean(activity.getString(R.string.pref_cmd_installed), false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iconCmdPaid).getVisibility());

        // Once the product is paid, the same tap unlocks it, and the tools sheet opens the Console.
        TestPurchases.pay(BillingManager.PRODUCT_MAIN_TOOLS);
        // The add-ons dialog from the first tap is still open, so the same row is tapped again.
        tapCommandLineAddon(activity);
        // Waits up to 10000 for the paid icon to go once the purchase is seen.
        waitFor(() -> activity.findViewById(R.id.iconCmdPaid).getVisibility() == View.GONE, 10000);
        assertTrue(Prefs.get().getBoolean(activity.getString(R.string.pref_cmd_installed), false));
        // Closes the add-ons dialog with its positive button so the tools sheet can be tapped
        // again.
        press(dialog(activity, activity.getString(R.string.tag_addons)), DialogInterface.BUTTON_POSITIVE);
        cmd.performClick();
        ActivityController<OutputActivity> console = front(main, null);
        CustomOutputEditText core = console(console);
        awaitConsole(core, "Igneous built-in Command Line\nType --help for more info\n\n> ");

        // javac writes Hello.class into dir, the folder given with -d.
        type(core, "javac -d " + dir + " " + new File(dir, "Hello.java"));
        // Waits up to 30000 for the class file and for the ">\t" prompt that follows each command;
        // the first prompt was "> ".
        waitFor(() -> new File(dir, "Hello.class").exists() && core.getText().toString().endsWith(">\t"), 30000);
        type(core, "javap -cp " + dir + " Hello");
        // javap lists the default constructor that javac added as well as main.
        awaitText(core, "Compiled from \"Hello.java\"\npublic class Hello {\n  public Hello();\n"
                + "  public static void main(java.lang.String[]);\n}\n>\t");
    }
}
