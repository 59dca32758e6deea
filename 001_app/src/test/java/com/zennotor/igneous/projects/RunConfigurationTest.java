/*
 * Drives the app under Robolectric from a fresh install with the VM set up to a project App
 * holding two classes that each have a main method. It then works through the modules dialog and
 * the run configuration dialog: it ticks java.sql, picks the main class the app did not preselect,
 * fills the three argument fields and confirms. After a second cold start it checks that both
 * dialogs and the project's properties give every value back. The helpers open, modules and
 * moduleRow all work on the dialog that open returns, and moduleRow only sees rows that modules
 * has already laid out, so it must come after a call to modules.
 */
package com.zennotor.igneous.projects;

import static com.zennotor.igneous.projects.ProjectsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zennotor.igneous.AppDriver;
import com.zennotor.igneous.R;
import com.zennotor.igneous.fragments.dialog.OpenDialogFragment;
import com.zennotor.igneous.fragments.dialog.SetupSupport;
import com.zennotor.igneous.project.ProjectProperties;
import com.zennotor.igneous.screen.main.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 11: the JDK modules picker and the run configuration (main class, program, javac and VM
 * arguments) of a project, saved with it and read back after a restart. Both need the VM the
 * first-run setup installs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SetupSupport.RealSymlink.class)
public class RunConfigurationTest {

    /**
     * %s is the class name, so Main and Tool each get a main method and both show up as candidates
     * for the main class.
     */
    private static final String MAIN = "package demo;\n\npublic class %s {\n    public static void main(String[] args) {\n    }\n}\n";

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void settleBuilds() {
        settle();
    }

    private static DialogFragment open(MainActivity activity, int item) {
        menu(activity, item);
        // The modules dialog and the run configuration dialog are both found under the
        // configuration tag, so this one helper serves either menu item.
        DialogFragment dialog = dialog(activity.getSupportFragmentManager(), activity.getString(R.string.tag_configuration));
        idle();
        return dialog;
    }

    private static String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    /** The module rows as shown: name, and whether checked. */
    private static List<String> modules(DialogFragment dialog) {
        RecyclerView list = dialog.getDialog().findViewById(R.id.recycler_view);
        // Waits until the adapter holds at least one module row before anything is laid out.
        AppDriver.waitFor(() -> list.getAdapter().getItemCount() > 0, 5000);
        // A RecyclerView makes child views only for the rows that fit its height. The 20000 pixel
        // tall layout forces every module to become a child; with a short layout getChildCount
        // would miss rows and the checks below could fail.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 20000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A checked java.sql row reads as "java.sql [x]", and an unchecked java.base row reads
            // as plain "java.base".
            rows.add(((TextView) row.findViewById(R.id.name)).getText() + (((CheckBox) row.findViewById(R.id.checkbox)).isChecked() ? " [x]" : ""));
        }
        return rows;
    }

    private static View moduleRow(DialogFragment dialog, String name) {
        RecyclerView list = dialog.getDialog().findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString().equals(name)) return list.getChildAt(i);
        }
        // Fails the test when no row that has been laid out carries the name.
        throw new AssertionError("no module " + name);
    }

    @Test
    public void modulesAndRunConfigurationAreSavedAndReadBack() throws Exception {
        SetupSupport.newInstall();
        MainActivity activity = coldStart().get();
        // The VM is installed after the cold start, on the activity that the cold start returned.
        SetupSupport.installVm(activity);

        File workspace = new File(ProjectProperties.workspace);
        write(new File(workspace, "App/src/demo/Main.java"), String.format(MAIN, "Main"));
        write(new File(workspace, "App/src/demo/Tool.java"), String.format(MAIN, "Tool"));
        menu(activity, R.id.action_open);
        OpenDialogFragment openDialog = dialog(activity.getSupportFragmentManager(), activity.getString(R.string.tag_open));
        idle();
        openDialog.refreshButton.performClick();
        // Waits up to 10000 for the refreshed list to hold exactly one project and for button -1,
        // the AlertDialog positive button, to be enabled before it is pressed.
        AppDriver.waitFor(() -> openDialog.projectAdapter.getCount() == 1 && alert(openDialog).getButton(-1).isEnabled(), 10000);
        positive(openDialog);
        tree(activity);

        // The modules of the installed JDK; java.sql added to the project's.
        DialogFragment modules = open(activity, R.id.action_module);
        // Uses containsAll, not equals, because the installed JDK has more modules than these two;
        // the message shows the rows found. Each call to modules lays the list out again.
        assertTrue(modules(modules).toString(), modules(modules).containsAll(List.of("java.base", "java.sql")));
        moduleRow(modules, "java.sql").performClick();
        positive(modules);

        // The run configuration: the main class chosen among the project's, and the arguments.
        DialogFragment run = open(activity, R.id.action_run_configuration);
        Spinner mainClass = run.getDialog().findViewById(R.id.spinner_main);
        List<String> classes = new ArrayList<>();
        for (int i = 0; i < mainClass.getAdapter().getCount(); i++) classes.add(((com.zennotor.igneous.SpinnerItemAdapter) mainClass.getAdapter()).getText(i).toString());
        // Sorted first, because only the set of class names is checked, not their order in the
        // spinner.
        assertEquals(List.of("demo.Main", "demo.Tool"), classes.stream().sorted().toList());
        // The one the app did not pick.
        String chosen = classes.get(1 - mainClass.getSelectedItemPosition());
        // chosen was read at 1 minus the selected position, so with positions 0 and 1 a
        // preselected 0 gives classes.get(1). indexOf returns that same position, which moves the
        // selection to the other class, so the read-back proves the choice was saved and is not a
        // default.
        mainClass.setSelection(classes.indexOf(chosen));
        idle();
        ((EditText) run.getDialog().findViewById(R.id.argument)).setText("one two");
        ((EditText) run.getDialog().findViewById(R.id.argument_javac)).setText("-g -parameters");
        ((EditText) run.getDialog().findViewById(R.id.argument_vm)).setText("-Xmx48m");
        positive(run);
        ready();

        // A new start of the app reads them back.
        settle();
        // A cold start, so the values shown next can only come from what was saved.
        activity = coldStart().get();
        tree(activity);
        run = open(activity, R.id.action_run_configuration);
        mainClass = run.getDialog().findViewById(R.id.spinner_main);
        // Compared by label, so the class chosen before the restart must be the one selected now.
        assertEquals(chosen, ((com.zennotor.igneous.SpinnerItemAdapter) mainClass.getAdapter()).getText(mainClass.getSelectedItemPosition()).toString());
        assertEquals("one two", text(run, R.id.argument));
        assertEquals("-g -parameters", text(run, R.id.argument_javac));
        assertEquals("-Xmx48m", text(run, R.id.argument_vm));
        // -2 is the AlertDialog negative button; it closes the run configuration without
        // confirming it before the modules dialog opens.
        alert(run).getButton(-2).performClick();
        idle();
        modules = open(activity, R.id.action_module);
        assertTrue(modules(modules).toString(), modules(modules).contains("java.sql [x]"));
        // The project keeps each module as a path under the boot class path, so java.sql is stored
        // as bootClassPath followed by "/java.sql".
        assertTrue(Arrays.asList(MainActivity.projectHolder.getCurrentProject().getProperties().getModules()).contains(
                ProjectProperties.bootClassPath + "/java.sql"));
    }
}
