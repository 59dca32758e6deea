/*
 * Each test writes a one-class project, App, into a temporary workspace, stores App as the last
 * opened project so the app reopens it, and opens the drawer. The tests find tree nodes by path
 * through node, act on them by tap or long press through contextMenu, and fill in the dialogs that
 * open. They then check files on disk, the tree, the editor tab and the current project's
 * properties. Builds and scans rebuild the tree, so every lookup goes through node or tree, which
 * wait until the app has stayed idle.
 */
package com.zennotor.igneous.projects;

import static com.zennotor.igneous.projects.ProjectsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.tabs.TabLayout;
import com.zennotor.igneous.AppDriver;
import com.zennotor.igneous.DialogEditText;
import com.zennotor.igneous.R;
import com.zennotor.igneous.fragments.dialog.DeleteDialogFragment;
import com.zennotor.igneous.fragments.dialog.NewClassDialogFragment;
import com.zennotor.igneous.fragments.dialog.NewIOFileDialogFragment;
import com.zennotor.igneous.fragments.dialog.ProjectInfoDialogFragment;
import com.zennotor.igneous.fragments.dialog.ViewClassDialogFragment;
import com.zennotor.igneous.screen.main.CodeEditorFragment;
import com.zennotor.igneous.screen.main.MainActivity;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: the drawer's project tree: browse, create, delete, project info and read-only tabs. */
@RunWith(RobolectricTestRunner.class)
public class ProjectTreeTest {

    /**
     * The preview test compares against this exact text, and the project-info class count of 1
     * depends on Main being the only class.
     */
    private static final String MAIN = "package demo;\n\npublic class Main {\n}\n";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Set again in openProject before each test.
     */
    private File project;
    private MainActivity activity;

    @Before
    public void openProject() throws Exception {
        File workspace = temp.newFolder("ws");
        project = new File(workspace, "App");
        write(new File(project, "src/demo/Main.java"), MAIN);
        // The second argument is stored as this workspace's last project, so App is open from the
        // start.
        activity = start(workspace, "App").get();
        openDrawer(activity);
    }

    @After
    public void settleBuilds() {
        settle();
    }

    private File file(String path) {
        return new File(project, path);
    }

    /**
     * Waits up to five seconds for the dialog fragment whose tag is this string resource; the cast
     * to T is unchecked.
     */
    private <T extends androidx.fragment.app.DialogFragment> T shown(int tag) {
        return dialog(activity.getSupportFragmentManager(), activity.getString(tag));
    }

    /**
     * Idles after each edit so work posted by the text change runs before info text or buttons are
     * read.
     */
    private static void type(DialogEditText input, String text) {
        input.setText(text);
        idle();
    }

    @Test
    public void fileOpensFromTheTreeAndItsTabLocks() throws Exception {
        // Tapping a file node first shows a preview, whose editor fills in later, hence the wait
        // for MAIN.
        node(activity, file("src/demo/Main.java")).getViewHolder().getView().performClick();
        ViewClassDialogFragment preview = shown(R.string.tag_view_class);
        AppDriver.waitFor(() -> preview.editor.getText().toString().equals(MAIN), 5000);
        positive(preview);
        String path = file("src/demo/Main.java").getAbsolutePath();
        // Accepting the preview opens the file, and the current path follows asynchronously.
        AppDriver.waitFor(() -> path.equals(activity.getCurrentPath()), 5000);

        TabLayout.Tab tab = activity.tabLayout.getTabAt(0);
        // After locking, the same menu item reads Unlock, which the second long press checks.
        contextMenu(tab.view, R.id.item_lock);
        assertFalse(CodeEditorFragment.isEditable(path));
        assertEquals(activity.getString(R.string.menu_context_editor_unlock),
                contextMenuTitle(tab.view, R.id.item_lock));
    }

    @Test
    public void newFolderPackageAndFile() throws Exception {
        // The drawer header stands for the project root: a folder there (the tree lists only the
        // source and library folders at the top until every file is shown).
        contextMenu(activity.findViewById(R.id.nav_header_title), R.id.item_new, R.id.item_new_folder);
        // Folder, package and file all use the create-file dialog; the menu item picked decides
        // what it makes.
        NewIOFileDialogFragment folder = shown(R.string.tag_create_file);
        type(folder.getDialog().findViewById(R.id.input_file_name), "docs");
        positive(folder);
        assertTrue(file("docs").isDirectory());

        // Pressing src makes the package inside it, so the new folder is src/util.
        contextMenu(node(activity, file("src")).getViewHolder().getView(), R.id.item_new, R.id.item_new_package);
        NewIOFileDialogFragment pkg = shown(R.string.tag_create_file);
        type(pkg.getDialog().findViewById(R.id.input_file_name), "util");
        positive(pkg);
        node(activity, file("src/util"));
        assertTrue(file("src/util").isDirectory());

        contextMenu(node(activity, file("src/demo")).getViewHolder().getView(), R.id.item_new, R.id.item_new_file);
        NewIOFileDialogFragment text = shown(R.string.tag_create_file);
        type(text.getDialog().findViewById(R.id.input_file_name), "notes.txt");
        positive(text);
        // node waits until the new file shows in the tree.
        node(activity, file("src/demo/notes.txt"));
        assertTrue(file("src/demo/notes.txt").isFile());
        // A new file is also opened in the editor.
        AppDriver.waitFor(() -> file("src/demo/notes.txt").getAbsolutePath().equals(activity.getCurrentPath()), 5000);
    }

    /**
     * Creates a type of the kind the menu item picks in src/demo. The package field is filled from
     * the pressed folder, so the name is typed only once it reads "demo".
     */
    private void newType(int item, String name) {
        contextMenu(node(activity, file("src/demo")).getViewHolder().getView(), R.id.item_new, item);
        NewClassDialogFragment dialog = shown(R.string.tag_create_class);
        DialogEditText input = dialog.getDialog().findViewById(R.id.input_class_name);
        AppDriver.waitFor(() -> "demo".equals(((TextView) dialog.getDialog().findViewById(R.id.input_package)).getText().toString()), 5000);
        type(input, name);
        positive(dialog);
        node(activity, file("src/demo/" + name + ".java"));
        // node only proves that the file is listed; the length wait checks that its text has been
        // written.
        AppDriver.waitFor(() -> file("src/demo/" + name + ".java").length() > 0, 5000);
    }

    @Test
    public void newClassInterfaceAndEnumThenDelete() throws Exception {
        newType(R.id.item_new_Class, "Greeter");
        newType(R.id.item_new_Interface, "Named");
        newType(R.id.item_new_Enum, "Color");
        // Each kind writes its own keyword into the file.
        assertTrue(read(file("src/demo/Greeter.java")).contains("class Greeter"));
        assertTrue(read(file("src/demo/Named.java")).contains("interface Named"));
        assertTrue(read(file("src/demo/Color.java")).contains("enum Color"));
        for (String name : new String[]{"Greeter", "Named", "Color"}) {
            // Every new type starts with the package of the folder it was made in.
            assertTrue(read(file("src/demo/" + name + ".java")).startsWith("package demo;"));
        }

        contextMenu(node(activity, file("src/demo/Greeter.java")).getViewHolder().getView(), R.id.item_delete);
        DeleteDialogFragment delete = shown(R.string.tag_delete_file);
        positive(delete);
        AppDriver.waitFor(() -> !file("src/demo/Greeter.java").exists(), 5000);
        // The tree drops the node too, so findNode returns null for the deleted path.
        AppDriver.waitFor(() -> tree(activity).treeView.findNode(file("src/demo/Greeter.java").getAbsolutePath()) == null, 5000);
        // Deleting one type leaves its sibling files in place.
        assertTrue(file("src/demo/Named.java").exists());
    }

    @Test
    public void refusedClassAndPackageNames() throws Exception {
        contextMenu(node(activity, file("src/demo")).getViewHolder().getView(), R.id.item_new, R.id.item_new_Class);
        NewClassDialogFragment dialog = shown(R.string.tag_create_class);
        DialogEditText name = dialog.getDialog().findViewById(R.id.input_class_name);
        TextView info = dialog.getDialog().findViewById(R.id.class_name_info);
        AppDriver.waitFor(() -> "demo".equals(((TextView) dialog.getDialog().findViewById(R.id.input_package)).getText().toString()), 5000);
        // The name is set to "A" and then cleared, so the empty-name message follows an edit.
        type(name, "A");
        type(name, "");
        assertEquals("Class name cannot be empty", info.getText().toString());
        assertFalse(alert(dialog).getButton(-1).isEnabled());
        // A leading digit makes the name invalid.
        type(name, "1st");
        assertEquals(activity.getString(R.string.message_class_name_invalid), info.getText().toString());
        assertFalse(alert(dialog).getButton(-1).isEnabled());
        // Main.java already sits in demo, so "Main" is refused as a duplicate.
        type(name, "Main");
        assertEquals("Class \"Main\" already exists", info.getText().toString());
        assertFalse(alert(dialog).getButton(-1).isEnabled());
        // -2 is BUTTON_NEGATIVE, which closes this dialog before the package dialog opens.
        alert(dialog).getButton(-2).performClick();
        idle();

        contextMenu(node(activity, file("src")).getViewHolder().getView(), R.id.item_new, R.id.item_new_package);
        NewIOFileDialogFragment pkg = shown(R.string.tag_create_file);
        DialogEditText pkgName = pkg.getDialog().findViewById(R.id.input_file_name);
        TextView pkgInfo = pkg.getDialog().findViewById(R.id.file_name_info);
        // A hyphen makes the package name invalid.
        type(pkgName, "my-pkg");
        assertEquals(activity.getString(R.string.message_package_name_invalid), pkgInfo.getText().toString());
        // demo already exists under src.
        type(pkgName, "demo");
        assertEquals("Package \"demo\" already exists", pkgInfo.getText().toString());
        assertFalse(alert(pkg).getButton(-1).isEnabled());
    }

    @Test
    public void projectInfoAndShowingEveryFile() throws Exception {
        node(activity, file("src/demo/Main.java"));
        // With the default setting, the tree has no node for .classpath.
        assertNull(tree(activity).treeView.findNode(file(".classpath").getAbsolutePath()));
        // Tapping the drawer header opens the project's info dialog.
        activity.findViewById(R.id.nav_header_title).performClick();
        ProjectInfoDialogFragment info = shown(R.string.tag_project_info);
        assertEquals("Path: " + project.getAbsolutePath(), info.pathView.getText().toString());
        // Main is the project's only class, giving the count of 1.
        assertEquals("Class: 1", info.classView.getText().toString());

        SwitchCompat showAll = info.showSwitch;
        assertFalse(showAll.isChecked());
        // Turning the switch on makes .classpath appear in the tree and stores showAll in the
        // project's properties.
        showAll.performClick();
        idle();
        node(activity, file(".classpath"));
        assertTrue(MainActivity.projectHolder.getCurrentProject().getProperties().isShowAll());
    }
}
