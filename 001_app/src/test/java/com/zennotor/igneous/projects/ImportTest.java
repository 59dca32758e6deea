/*
 * Imports into the workspace through the main menu's Import dialog. The first test imports a
 * folder as a new project, and the second imports a jar into an open project's libs folder.
 * Sources are written under the app's external files folder, where the dialog's browser opens.
 * openDialog picks the menu item, waits for the dialog by tag and idles. settle is called after
 * each test. The second test imports the same jar twice and expects the second attempt to be
 * refused, leaving one file in libs.
 */
package com.zennotor.igneous.projects;

import static com.zennotor.igneous.projects.ProjectsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.zennotor.igneous.AppDriver;
import com.zennotor.igneous.R;
import com.zennotor.igneous.fragments.dialog.ImportDialogFragment;
import com.zennotor.igneous.screen.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 6: a folder imported into the workspace as a project, and a jar into the open project's libs. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    /**
     * A fresh folder for each test serves as the workspace and is removed afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void settleBuilds() {
        // Runs after each test so work started by the import does not carry on into the next one.
        settle();
    }

    /** The storage the app's browsers open at. */
    private static File storage() {
        // Sources go here because the browser starts at this folder, so browse finds them by name.
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    private ImportDialogFragment openDialog(MainActivity activity) {
        // Choosing the menu item adds the dialog; the lookup by tag waits for it, and idling lets
        // its views settle.
        menu(activity, R.id.action_import);
        ImportDialogFragment dialog = dialog(activity.getSupportFragmentManager(), activity.getString(R.string.tag_import));
        idle();
        return dialog;
    }

    @Test
    public void folderIsCopiedIntoTheWorkspaceAndOpened() throws Exception {
        File workspace = temp.newFolder("ws");
        File legacy = new File(storage(), "Legacy");
        write(new File(legacy, "src/old/Old.java"), "package old;\nclass Old {}\n");
        // No project is named at start, so the library kind stays disabled for this test.
        MainActivity activity = start(workspace).get();

        ImportDialogFragment dialog = openDialog(activity);
        // A Maven project waits behind add-on 3, and a library needs an open project.
        android.widget.BaseAdapter kinds = (android.widget.BaseAdapter) ((Spinner) dialog.getDialog().findViewById(R.id.spinner)).getAdapter();
        assertFalse(kinds.isEnabled(1));
        assertFalse(kinds.isEnabled(2));
        // Paths are shown without their leading slash, so substring(1) drops it before comparing.
        assertEquals(workspace.getAbsolutePath().substring(1), dialog.workspaceView.getText().toString());
        dialog.locationView.performClick();
        browse(dialog, "Legacy");
        assertEquals(legacy.getAbsolutePath().substring(1), dialog.locationView.getText().toString());
        positive(dialog);

        File copy = new File(workspace, "Legacy/src/old/Old.java");
        node(activity, copy);
        assertEquals("package old;\nclass Old {}\n", read(copy));
        // The source folder is still there, so the import copies rather than moves.
        assertTrue(new File(legacy, "src/old/Old.java").exists());
        // The copied folder becomes the current project without any further step.
        assertEquals(new File(workspace, "Legacy").getAbsolutePath(), MainActivity.projectHolder.getCurrentProject().getPath());
    }

    @Test
    public void jarIsCopiedIntoLibsAndRegistered() throws Exception {
        File workspace = temp.newFolder("ws");
        // A src folder under App gives a project that start opens by name, which the library
        // import needs.
        new File(workspace, "App/src").mkdirs();
        File jar = new File(storage(), "util.jar");
        // A jar holding only a manifest is enough; the checks compare only file length and the
        // library list.
        new JarOutputStream(new FileOutputStream(jar), new Manifest()).close();
        MainActivity activity = start(workspace, "App").get();
        tree(activity);

        ImportDialogFragment dialog = openDialog(activity);
        ((Spinner) dialog.getDialog().findViewById(R.id.spinner)).setSelection(2);
        idle();
        dialog.locationView.performClick();
        browse(dialog, "util.jar");
        positive(dialog);

        File copy = new File(workspace, "App/libs/util.jar");
        node(activity, copy);
        assertEquals(jar.length(), copy.length());
        // The project's library list holds the copy in libs, not the jar in storage.
        assertTrue(MainActivity.projectHolder.getCurrentProject().getProperties().getLibrary().contains(copy));
        assertFalse(MainActivity.projectHolder.getCurrentProject().getProperties().getLibrary().contains(jar));

        // The same jar again is refused: the project has it already.
        dialog = openDialog(activity);
        ((Spinner) dialog.getDialog().findViewById(R.id.spinner)).setSelection(2);
        idle();
        dialog.locationView.performClick();
        browse(dialog, "util.jar");
        positive(dialog);
        // The refusal shows as a snackbar message.
        assertEquals(activity.getString(R.string.message_other_library_exist), snackbar(activity));
        // The libs folder still holds one file after the refused import.
        assertEquals(1, new File(workspace, "App/libs").list().length);
    }
}
