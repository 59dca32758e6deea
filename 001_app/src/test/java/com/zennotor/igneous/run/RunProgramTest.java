/*
 * Starts the app with a project holding Echo, runs it from the main menu and feeds it typed lines
 * through the Console. The first run checks the child's thread priority, the output, the exit
 * code, the service's notification and its tap. It then exports the Console's text through the
 * thread menu. A second run makes the program throw and checks the stack trace and exit code 1. A
 * third run makes it loop while the command line also runs, and Stop ends only the program.
 */
package com.zennotor.igneous.run;

import static com.zennotor.igneous.run.RunSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.TestPurchases;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zennotor.igneous.AppDriver;
import com.zennotor.igneous.CustomOutputEditText;
import com.zennotor.igneous.NotificationActivity;
import com.zennotor.igneous.OutputActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.fragments.dialog.ExportDialogFragment;
import com.zennotor.igneous.fragments.dialog.StopThreadDialogFragment;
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
import org.robolectric.shadows.ShadowDialog;

import app.billing.BillingManager;
import app.process.ProcessFactory;
import core.AppDirs;

/**
 * Job 17: the project's program runs from the main menu in a child JVM on the VM the setup
 * installed; the Console shows what it prints and hands it the typed line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SetupSupport.RealSymlink.class)
public class RunProgramTest {

    @After
    public void endProcess() {
        RunSupport.endProcess();
    }

    private static final String ECHO = "public class Echo {\n"
            + "    public static void main(String[] args) throws Exception {\n"
            + "        System.out.println(\"Name?\");\n"
            + "        String line = new java.util.Scanner(System.in).nextLine();\n"
            + "        if (line.equals(\"boom\")) throw new IllegalStateException(\"no \" + line);\n"
            + "        while (line.equals(\"loop\")) {\n"
            + "            System.out.println(\"tick\");\n"
            + "            Thread.sleep(100);\n"
            + "        }\n"
            + "        System.out.println(\"Hello \" + line);\n"
            + "    }\n"
            + "}\n";

    @Test
    public void programRunsInTheConsole() throws Exception {
        newProcess();
        // The command line (paid) runs beside the program for the stop below.
        TestPurchases.pay(BillingManager.PRODUCT_MAIN_TOOLS);
        // The program's priority, as chosen in the advanced settings: low.
        settings.Prefs.get(app()).edit().putInt(app().getString(R.string.pref_process_priority), 19).commit();
        // The paid product and the priority preference are set before the app starts with the
        // project.
        ActivityController<MainActivity> main = startWithProject("Echo", "Echo.java", ECHO);

        // Run: the build writes the classes, the program asks, the typed line reaches it.
        assertTrue(menu(main.get(), R.id.btRun));
        // front(main, null) gives the Console that the run brought to the front; core is its
        // output view.
        ActivityController<OutputActivity> console = front(main, null);
        CustomOutputEditText core = console(console);
        awaitConsole(core, "Name?\n");
        // parsePid reads the pid from the child process's toString, and the priority of that pid
        // must be the 19 stored above.
        assertEquals(19, android.os.Process.getThreadPriority(ProcessFactory.parsePid(service.getProcesses().get(0).getProcess().toString())));
        type(core, "Ada");
        awaitText(core, "Process finished with exit code 0");
        // Uses startsWith because the finish line follows the program's own output.
        assertTrue(core.getText().toString(), core.getText().toString().startsWith("Name?\nAda\nHello Ada\n"));
        assertEquals(main.get().getString(R.string.content_description_thread_terminated),
                console.get().findViewById(R.id.indicator_thread).getContentDescription());

        // The service's notification tells of the finished program; its tap opens the Console.
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification read here is the one under id 1.
        Notification done = shadowOf(notifications).getNotification(1);
        assertEquals("1 finished process", shadowOf(done).getContentTitle().toString());
        Intent tap = shadowOf(done.contentIntent).getSavedIntent();
        ActivityController<?> notification = AppDriver.open(tap);
        assertEquals(NotificationActivity.class, notification.get().getClass());
        Intent opened = shadowOf(notification.get()).getNextStartedActivity();
        // Tapping the notification leads through NotificationActivity to the Console.
        assertEquals(OutputActivity.class.getName(), opened.getComponent().getClassName());

        // Export: the Console's thread menu writes its lines to a file in the folder chosen.
        console.get().findViewById(R.id.title_thread).performLongClick();
        idle(100);
        // The long press shows the thread menu as the latest dialog. Its items are MenuItems, and
        // the one whose id is item_export is clicked.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == R.id.item_export) items.performItemClick(null, i, R.id.item_export);
        }
        ExportDialogFragment export = dialog(console.get(), main.get().getString(R.string.tag_export));
        // Opens the folder browser; confirming it keeps the folder it offers.
        export.location.performClick();
        press(dialog(console.get(), main.get().getString(R.string.tag_browse_folder)), DialogInterface.BUTTON_POSITIVE);
        String name = ((TextView) export.getDialog().findViewById(R.id.input_name)).getText().toString();
        // The file is expected in the app directory, under the name the export dialog suggests.
        File exported = new File(AppDirs.getDirectory(), name);
        press(export, DialogInterface.BUTTON_POSITIVE);
        waitFor(exported::exists, 10000);
        idle(200);
        // The exported text is the Console's lines, then a blank line, then the finish line.
        assertEquals("Name?\nAda\nHello Ada\n\nProcess finished with exit code 0\n", Files.readString(exported.toPath()));

        // A program that throws: its stack trace comes through the error stream, then its exit code.
        console.get().onBackPressed();
        // The back press leaves the Console; front(console, main) gives the main activity shown
        // again.
        main = front(console, main);
        assertTrue(menu(main.get(), R.id.btRun));
        console = front(main, console);
        awaitConsole(core, "Name?\n");
        type(core, "boom");
        awaitText(core, "Process finished with exit code 1");
        // The trace points at Echo.java:5, the line holding the throw.
        assertTrue(core.getText().toString(), core.getText().toString().startsWith("Name?\nboom\n"
                + "Exception in thread \"main\" java.lang.IllegalStateException: no boom\n\tat Echo.main(Echo.java:5)\n"));

        // Stop: with the command line open beside the looping program, the main menu's Stop lists
        // both, and the one picked ends.
        console.get().onBackPressed();
        main = front(console, main);
        // Opens the command line, which was paid for at the start, as a second process before Echo
        // runs again.
        main.get().findViewById(R.id.cmd).performClick();
        console = front(main, console);
        awaitText(core, "Type --help for more info");
        console.get().onBackPressed();
        main = front(console, main);
        assertTrue(menu(main.get(), R.id.btRun));
        console = front(main, console);
        awaitConsole(core, "Name?\n");
        type(core, "loop");
        // Two ticks mean the program is inside its endless loop.
        awaitText(core, "tick\ntick\n");
        console.get().onBackPressed();
        main = front(console, main);
        assertTrue(menu(main.get(), R.id.btStop));
        StopThreadDialogFragment stop = dialog(main.get(), main.get().getString(R.string.tag_stop_thread));
        RecyclerView threads = stop.getDialog().findViewById(R.id.list_thread);
        // Two rows: the command line and the looping program.
        assertEquals(2, threads.getAdapter().getItemCount());
        for (int i = 0; i < 2; i++) {
            View row = row(threads, i);
            // Only the row named Process-Echo is tapped.
            if (((TextView) row.findViewById(R.id.name)).getText().toString().equals("Process-Echo")) row.performClick();
        }
        press(stop, DialogInterface.BUTTON_POSITIVE);
        // Waits until one process is left, which must be the command line.
        waitFor(() -> service.getProcesses().size() == 1, 10000);
        assertEquals("Command Line", service.getProcesses().get(0).getName());
        ((BottomNavigationView) main.get().findViewById(R.id.nav_bottom)).setSelectedItemId(R.id.action_console);
        console = front(main, console);
        // The stopped program's Console ends with its last tick followed by its finish line.
        awaitText(core, "tick\n\nProcess finished with exit code 143");
    }
}
