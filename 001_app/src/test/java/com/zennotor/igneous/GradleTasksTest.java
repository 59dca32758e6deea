/*
 * Walks a multi-module Gradle project through the app in one test. It writes the project into the
 * workspace, opens it through the Open dialog and lets the Console run Gradle for its model, then
 * hands the Console's returning intent back to the kept main activity controller. On the Gradle
 * page, the task list stays locked until a purchase is paid and its add-on row is clicked. The
 * test then lists the modules and the app module's tasks, runs one task in the Console, and clears
 * the cache. The process service is bound before anything starts, and serve is called after each
 * screen asks for a run.
 */
package com.zennotor.igneous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.gradle.GradleLauncher;

import com.android.billingclient.api.TestPurchases;
import com.zennotor.igneous.fragments.dialog.AddonDialogFragment;
import com.zennotor.igneous.fragments.dialog.OpenDialogFragment;
import com.zennotor.igneous.fragments.dialog.SetupSupport;
import com.zennotor.igneous.gradle.project.Task;
import com.zennotor.igneous.process.ProcessService;
import com.zennotor.igneous.project.ProjectProperties;
import com.zennotor.igneous.screen.main.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ui.gradle.ItemAdapter;

/** Job 21: a Gradle project's modules and tasks, running a task, clearing the cache. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SetupSupport.RealSymlink.class)
public class GradleTasksTest {

    @Test
    public void modulesAndTasksListedRunAndCacheCleared() throws Exception {
        // Resets the add-on, purchase and install state before the service is bound and the
        // activity starts.
        BuildToolsSupport.newProcess();
        ProcessService service = BuildToolsSupport.processService();
        // The controller is kept, not just its activity, so the Console's returning intent can be
        // delivered later with newIntent.
        @SuppressWarnings("unchecked")
        ActivityController<MainActivity> controller = (ActivityController<MainActivity>) AppDriver.start(new Intent(Intent.ACTION_MAIN));
        MainActivity main = controller.get();
        SetupSupport.installVm(main);
        File project = new File(ProjectProperties.workspace, "multi");
        // settings.gradle includes app and lib, so the model lists three modules in the order
        // multi, app, lib, as asserted below.
        write(new File(project, "settings.gradle"), "rootProject.name = 'multi'\ninclude 'app', 'lib'\n");
        write(new File(project, "build.gradle"), "plugins {\n    id 'java'\n}\n");
        write(new File(project, "src/main/java/demo/Main.java"), "package demo;\n\npublic class Main {\n}\n");
        // The hello task gets a description so the test can check that task descriptions reach the
        // list.
        write(new File(project, "app/build.gradle"), "plugins {\n    id 'application'\n}\n\n"
                + "tasks.register('hello') {\n    description = 'Says hello.'\n}\n");
        write(new File(project, "lib/build.gradle"), "apply plugin: 'java-library'\n");

        // Opening the project runs Gradle for its model in the Console, then comes back.
        BuildToolsSupport.menu(main, R.id.action_open);
        OpenDialogFragment open = BuildToolsSupport.dialog(main.getSupportFragmentManager(), R.string.tag_open);
        // Refreshing makes the project spinner pick up the project just written to disk.
        open.refreshButton.performClick();
        Spinner projects = open.getDialog().findViewById(R.id.spinner_project);
        AppDriver.waitFor(() -> projects.getCount() > 0, 10000);
        BuildToolsSupport.click(open, DialogInterface.BUTTON_POSITIVE);
        // next waits for the Console the Open dialog started, and serve then passes the queued
        // start request to the service so Gradle actually runs.
        Activity console = BuildToolsSupport.next(main);
        BuildToolsSupport.serve(service);
        // The Console finishes the model run by starting an intent for the editor. Handing it to
        // the existing controller mimics the system bringing the main screen back.
        Intent back = backFrom(console);
        controller.newIntent(back);
        AppDriver.waitFor(() -> MainActivity.projectHolder.getCurrentProject() != null && BuildToolsSupport.ready(), 60000);

        // The tools sheet's Gradle page; behind the add-on's gate its tasks ask for the add-on.
        View gradle = main.findViewById(R.id.gradle);
        // The Gradle entry stays disabled until the project is loaded, so the click waits for it.
        AppDriver.waitFor(gradle::isEnabled, 20000);
        gradle.performClick();
        ShadowLooper.idleMainLooper();
        // Before the unlock, the task label is disabled and a tap on the tasks opens the add-ons
        // dialog instead of the list.
        assertFalse(main.findViewById(R.id.labelTask).isEnabled());
        main.findViewById(R.id.tasks).performClick();
        AddonDialogFragment addons = BuildToolsSupport.dialog(main.getSupportFragmentManager(), R.string.tag_addons);
        // Once paid, its row in the add-ons unlocks it.
        TestPurchases.pay("product_advanced_gradle");
        // This is the add-on row with id 7, the one this purchase unlocks.
        BuildToolsSupport.clickAddon(addons, 7);
        BuildToolsSupport.click(addons, DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.findViewById(R.id.labelTask).isEnabled());

        main.findViewById(R.id.tasks).performClick();
        ShadowLooper.idleMainLooper();
        // The module list and the task list share the recycler_view id. After clickRow the view is
        // looked up again to read the tasks.
        RecyclerView list = main.findViewById(R.id.recycler_view);
        assertEquals(List.of("multi", "app", "lib"), titles(list));
        // Position 1 is "app", the module that declares hello.
        BuildToolsSupport.clickRow(list, 1);
        RecyclerView tasks = main.findViewById(R.id.recycler_view);
        List<String> names = titles(tasks);
        assertTrue(names.toString(), names.containsAll(List.of("build", "jar", "run", "hello")));
        // The task is found by its index in the titles list, which matches the adapter's order
        // because titles reads the same items.
        assertEquals("Says hello.", ((Task) ((ItemAdapter<?>) tasks.getAdapter()).items.get(names.indexOf("hello"))).getDescription());

        // A task runs in the Console.
        BuildToolsSupport.clickRow(tasks, names.indexOf("hello"));
        // Output shows in the Console's core view; serve starts the task run that was just
        // requested.
        TextView output = BuildToolsSupport.next(main).findViewById(R.id.core);
        BuildToolsSupport.serve(service);
        // (The Console may first show the session's earlier run, the project's model.)
        String[] shown = {""};
        // The wait ends only when an exit line comes after hello's header. An exit line left from
        // the earlier model run would otherwise end the wait too soon.
        AppDriver.waitFor(() -> (shown[0] = output.getText().toString()).contains("> Task :app:hello")
                && shown[0].lastIndexOf("Process finished with exit code") > shown[0].indexOf("> Task :app:hello"), 60000);
        // Cutting from hello's header leaves out the model run's output, so the asserts see only
        // this run.
        String run = shown[0].substring(shown[0].indexOf("> Task :app:hello"));
        assertTrue(run, run.contains("BUILD SUCCESSFUL") && run.contains(main.getString(R.string.run_exit_code, 0)));

        // Back on the Gradle page, clearing the cache deletes Gradle's home and the project's cache.
        File home = new File(GradleLauncher.gradleDir);
        File cache = new File(project, ".gradle");
        // Both folders must exist after the run, so the test shows that the clear-cache step
        // deletes them rather than finding them missing.
        assertTrue(home.isDirectory() && cache.isDirectory());
        // Two back steps, out of the task list and then the module list, return to the page with
        // the clear-cache button.
        main.findViewById(R.id.back).performClick();
        main.findViewById(R.id.back).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.clearCache).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> !home.exists() && !cache.exists(), 10000);
    }

    /** The intent the Console starts once a Gradle run for the editor is done. */
    private static Intent backFrom(Activity console) {
        // A one-element array lets the lambda store the intent it found, since captured locals
        // must be effectively final.
        Intent[] back = new Intent[1];
        AppDriver.waitFor(() -> (back[0] = shadowOf(console).getNextStartedActivity()) != null, 60000);
        return back[0];
    }

    /**
     * The list is laid out first so its adapter and rows match what the screen shows. The titles
     * are read from the adapter's items in list order.
     */
    private static List<String> titles(RecyclerView list) {
        BuildToolsSupport.layout(list);
        List<String> titles = new ArrayList<>();
        ItemAdapter<?> adapter = (ItemAdapter<?>) list.getAdapter();
        for (ItemAdapter.ListItem item : adapter.items) titles.add(item.getTitle());
        return titles;
    }

    /**
     * Creates any missing parent folders, since the project tree does not exist yet.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
