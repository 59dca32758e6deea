/*
 * Drives the main screen through ProjectsSupport on a fresh temporary workspace for each test. The
 * helpers seed the stored preferences, cold-start MainActivity, open the create-project dialog
 * from the options menu, fill its fields through the binding and press the positive button.
 * Results are then checked on disk, in the project holder, in the action bar title and in the
 * drawer's tree. The settle hook waits for scans and the builder to stay quiet before it destroys
 * the activity, because the builder and its posted messages outlive a test.
 */
package com.zennotor.igneous.projects;

import static com.zennotor.igneous.projects.ProjectsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zennotor.igneous.AppDriver;
import com.zennotor.igneous.OutputActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.fragments.dialog.NewProjectDialogFragment;
import com.zennotor.igneous.screen.main.MainActivity;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 4: a new Java or Gradle project from the main menu; Maven waits behind its add-on. */
@RunWith(RobolectricTestRunner.class)
public class NewProjectTest {

    /**
     * Gives each test a new empty folder that is removed afterwards, so a workspace holds only
     * what that test creates.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Runs after every test, failing ones included; otherwise a build started here could still be
     * running when the next test cold-starts the app.
     */
    @After
    public void settleBuilds() {
        settle();
    }

    /**
     * Waits until the toolbar enables the New Project item, picks it, then waits up to five
     * seconds for the dialog under its tag; callers choose the project kind themselves.
     */
    private NewProjectDialogFragment openDialog(MainActivity activity) {
        menu(activity, R.id.action_new_project);
        return dialog(activity.getSupportFragmentManager(), activity.getString(R.string.tag_create_project));
    }

    @Test
    public void javaProjectIsWrittenAndShown() throws Exception {
        File workspace = temp.newFolder("ws");
        MainActivity activity = start(workspace).get();
        NewProjectDialogFragment dialog = openDialog(activity);
        dialog.binding.spinnerType.setSelection(0);
        // Idling runs the work that the spinner selection posted, so the dialog has switched its
        // fields before they are read.
        idle();
        // The location shows the workspace without its leading "/".
        assertEquals(workspace.getAbsolutePath().substring(1), dialog.binding.location.getText().toString());

        dialog.binding.inputProjectName.setText("Hello");
        // positive throws if the button is disabled, so this step also proves that the name
        // "Hello" was accepted.
        positive(dialog);

        File project = new File(workspace, "Hello");
        // tree waits for the drawer's tree view and then for the scan and the builder to stay
        // idle, so the file checks below run after the load.
        tree(activity);
        // This kind lays out an Eclipse-style project: source, output and libs folders, a
        // .classpath and a JDT settings file.
        for (String part : new String[]{"src", "bin", "libs", ".classpath", ".settings/org.eclipse.jdt.core.prefs"}) {
            assertTrue(part, new File(project, part).exists());
        }
        assertTrue(read(new File(project, ".project")).contains("<name>Hello</name>"));
        // The holder's current project must be the new folder, ws/Hello under the temporary
        // folder.
        assertEquals(project.getAbsolutePath(), MainActivity.projectHolder.getCurrentProject().getPath());
        assertEquals("Hello", activity.getSupportActionBar().getTitle().toString());
        node(activity, new File(project, "src"));
    }

    @Test
    public void gradleProjectIsWrittenThenOpenedThroughTheConsole() throws Exception {
        File workspace = temp.newFolder("ws");
        ActivityController<MainActivity> main = start(workspace);
        MainActivity activity = main.get();
        NewProjectDialogFragment dialog = openDialog(activity);
        // Index 1 is the Gradle kind, which asks for group, artifact and version in place of a
        // project name.
        dialog.binding.spinnerType.setSelection(1);
        idle();
        dialog.binding.inputGroup.setText("org.demo");
        dialog.binding.inputArtifact.setText("tool");
        dialog.binding.inputVersion.setText("1.2");
        positive(dialog);

        // The folder is named after the artifact, "tool", not after the group.
        File project = new File(workspace, "tool");
        String build = read(new File(project, "build.gradle"));
        assertTrue(build, build.contains("group = 'org.demo'") && build.contains("version = '1.2'"));
        assertTrue(read(new File(project, "settings.gradle")).contains("rootProject.name = 'tool'"));
        // The starter class goes under the group's package path, with org.demo becoming org/demo.
        assertTrue(read(new File(project, "src/main/java/org/demo/App.java")).contains("App"));

        // The load runs the Gradle build in the Console, and goes on once the user comes back.
        Intent[] console = new Intent[1];
        // Each poll takes the next activity start recorded by Robolectric and keeps it in the
        // one-slot array, so earlier starts are consumed until OutputActivity shows up or ten
        // seconds pass.
        AppDriver.waitFor(() -> shown(console[0] = nextStarted(activity), OutputActivity.class), 10000);
        // With a default of false, a missing Gradle extra fails the check.
        assertTrue(console[0].getBooleanExtra(activity.getString(R.string.bundle_gradle), false));
        // Delivers a new intent to the running MainActivity, which is how the user's return from
        // the Console is played here.
        main.newIntent(new Intent(activity, MainActivity.class));
        node(activity, new File(project, "src"));
        assertEquals(project.getAbsolutePath(), MainActivity.projectHolder.getCurrentProject().getPath());
    }

    @Test
    public void refusedNamesAndTheMavenGate() throws Exception {
        File workspace = temp.newFolder("ws");
        // A folder that already exists makes "Taken" a duplicate name.
        temp.newFolder("ws", "Taken");
        MainActivity activity = start(workspace).get();
        NewProjectDialogFragment dialog = openDialog(activity);
        dialog.binding.spinnerType.setSelection(0);
        idle();

        // A space makes the name invalid; the message is expected straight after setText, with no
        // idle in between.
        dialog.binding.inputProjectName.setText("my app");
        assertEquals(activity.getString(R.string.message_project_name_invalid), dialog.binding.projectNameInfo.getText().toString());
        // -1 is DialogInterface.BUTTON_POSITIVE.
        assertFalse(alert(dialog).getButton(-1).isEnabled());
        dialog.binding.inputProjectName.setText("Taken");
        // The duplicate message quotes the name the user typed.
        assertEquals("Project \"Taken\" already exists", dialog.binding.projectNameInfo.getText().toString());
        assertFalse(alert(dialog).getButton(-1).isEnabled());

        // Without add-on 3 the Maven kind can't be chosen.
        assertFalse(((android.widget.BaseAdapter) dialog.binding.spinnerType.getAdapter()).isEnabled(2));
        // The Gradle kind shares the group rule, so an empty group shows the message whose key
        // names Maven and keeps Create disabled.
        dialog.binding.spinnerType.setSelection(1);
        idle();
        dialog.binding.inputGroup.setText("");
        assertEquals(activity.getString(R.string.message_maven_empty_group), dialog.binding.groupInfo.getText().toString());
        assertFalse(alert(dialog).getButton(-1).isEnabled());
    }
}
