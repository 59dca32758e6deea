/*
 * Each test seeds a temporary workspace with folders, cold-starts MainActivity on it, opens the
 * Open dialog from the toolbar and reads the project spinner's rows through listed. The expected
 * lists show that only folders holding src count as projects and that names come back in name
 * order. Refresh and delete finish in the background, so those steps wait with AppDriver.waitFor
 * before the list, the disk and the project holder are checked.
 */
package com.zennotor.igneous.projects;

import static com.zennotor.igneous.projects.ProjectsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import com.zennotor.igneous.AppDriver;
import com.zennotor.igneous.R;
import com.zennotor.igneous.fragments.dialog.ConfirmDialogFragment;
import com.zennotor.igneous.fragments.dialog.OpenDialogFragment;
import com.zennotor.igneous.screen.main.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: the workspace's projects listed, opened, refreshed and deleted from the Open dialog. */
@RunWith(RobolectricTestRunner.class)
public class OpenProjectTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void settleBuilds() {
        settle();
    }

    /**
     * The idle after the fragment is found lets the work posted while the dialog opens run before
     * callers read the list.
     */
    private OpenDialogFragment openDialog(MainActivity activity) {
        menu(activity, R.id.action_open);
        OpenDialogFragment dialog = dialog(activity.getSupportFragmentManager(), activity.getString(R.string.tag_open));
        idle();
        return dialog;
    }

    /**
     * Collects every row's label in adapter order, for example [Alpha, Beta].
     */
    private static List<String> listed(OpenDialogFragment dialog) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < dialog.projectAdapter.getCount(); i++) names.add(dialog.projectAdapter.getText(i).toString());
        return names;
    }

    @Test
    public void listedProjectOpensInTheDrawer() throws Exception {
        File workspace = temp.newFolder("ws");
        // Beta is written before Alpha, so the sorted list below does not follow creation order.
        write(new File(workspace, "Beta/src/demo/Main.java"), "package demo;\npublic class Main {}\n");
        new File(workspace, "Alpha/src").mkdirs();
        // "notes" has no src folder, and the list below expects it to be left out.
        new File(workspace, "notes").mkdirs();
        MainActivity activity = start(workspace).get();

        OpenDialogFragment dialog = openDialog(activity);
        assertEquals(List.of("Alpha", "Beta"), listed(dialog));
        android.widget.Spinner projects = dialog.getDialog().findViewById(R.id.spinner_project);
        // Position 1 is Beta in the list [Alpha, Beta].
        projects.setSelection(1);
        idle();
        positive(dialog);

        // node also expands Beta's folders on the way down to Main.java.
        node(activity, new File(workspace, "Beta/src/demo/Main.java"));
        assertEquals("Beta", MainActivity.projectHolder.getCurrentProject().getName());
        assertEquals("Beta", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void refreshFindsNewProjectsAndDeleteRemovesOne() throws Exception {
        File workspace = temp.newFolder("ws");
        new File(workspace, "Alpha/src").mkdirs();
        MainActivity activity = start(workspace).get();
        OpenDialogFragment dialog = openDialog(activity);
        assertEquals(List.of("Alpha"), listed(dialog));

        new File(workspace, "Gamma/src").mkdirs();
        dialog.refreshButton.performClick();
        // The wait also needs the button enabled again, so the refresh must have ended and not
        // merely grown the list.
        AppDriver.waitFor(() -> listed(dialog).size() == 2 && dialog.refreshButton.isEnabled(), 10000);
        assertEquals(List.of("Alpha", "Gamma"), listed(dialog));

        // A project's row in the list asks to delete it; Delete is offered after a short delay.
        dialog.projectAdapter.getDropDownView(1, null, new FrameLayout(activity)).performClick();
        idle();
        // The confirmation is a child of the Open dialog, so it is found in that dialog's child
        // fragment manager.
        ConfirmDialogFragment confirm = dialog(dialog.getChildFragmentManager(), activity.getString(R.string.tag_confirm));
        AppDriver.waitFor(() -> alert(confirm).getButton(-1).isEnabled(), 5000);
        positive(confirm);

        // Both the folder on disk and the row must be gone before the list is compared.
        AppDriver.waitFor(() -> !new File(workspace, "Gamma").exists() && listed(dialog).size() == 1, 10000);
        assertEquals(List.of("Alpha"), listed(dialog));
        assertTrue(new File(workspace, "Alpha/src").exists());
        // The deleted project must also leave the holder's project list.
        assertFalse(MainActivity.projectHolder.getProjects().stream().anyMatch(p -> p.getName().equals("Gamma")));
    }
}
