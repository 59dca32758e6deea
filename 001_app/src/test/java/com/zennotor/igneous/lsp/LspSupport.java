package com.zennotor.igneous.lsp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.zennotor.igneous.AppDriver;
import com.zennotor.igneous.R;
import com.zennotor.igneous.fragments.dialog.OpenDialogFragment;
import com.zennotor.igneous.fragments.dialog.SetupSupport;
import com.zennotor.igneous.project.ProjectProperties;
import com.zennotor.igneous.screen.main.MainActivity;

import com.unnamed.b.atv.model.TreeNode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.jdt.JdtManager;
import settings.Prefs;

/** A project of two classes, opened in the app with or without the language server behind it. */
final class LspSupport {

    static final String GREETER = "package app;\n\npublic class Greeter {\n"
            + "    /** Greets by name; a path's separator on Windows is \\ */\n"
            + "    public String greet(String name) {\n        return \"Hi \" + name;\n    }\n}\n";
    static final String MAIN = "package app;\n\npublic class Main {\n    public static void main(String[] args) {\n"
            + "        Greeter g = new Greeter(); Greeter h = new Greeter();\n"
            + "        System.out.println(g.greet(\"a\") + h.greet(\"b\"));\n    }\n}\n";

    private LspSupport() {
    }

    /**
     * A new install through the setup (the VM and the language server's part), then the project
     * written into its workspace and opened from the Open dialog; the app starts the server with
     * the project's scan. Returns the project folder once the server's session is up.
     */
    static File openWithServer(MainActivity main, String name) throws IOException {
        SetupSupport.installVm(main);
        File project = writeProject(new File(ProjectProperties.workspace), name);
        menu(main, R.id.action_open);
        OpenDialogFragment open = dialog(main, R.string.tag_open);
        open.refreshButton.performClick();
        AppDriver.waitFor(() -> open.projectAdapter.getCount() == 1 && open.refreshButton.isEnabled(), 10000);
        positive(open);
        AppDriver.waitFor(() -> JdtManager.getInstance().isRunning(), 60000);
        return project;
    }

    /** Starts the app as a new install would, on its first-run message. */
    static MainActivity startNew() {
        SetupSupport.newInstall();
        // A device's storage is there to write to; the editor takes no input without it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        classmodel.ProjectSession.instance = null;
        MainActivity.projectHolder = null;
        return (MainActivity) AppDriver.start(new Intent(Intent.ACTION_MAIN)).get();
    }

    /**
     * Starts the app on the project as the app reopens the one used last, with the setup done but
     * for the language server's part.
     */
    static MainActivity startWithoutServer(File workspace, String name) throws IOException {
        writeProject(workspace, name);
        Context app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        classmodel.ProjectSession.instance = null;
        MainActivity.projectHolder = null;
        Prefs.preferences = null;
        Prefs.get(app).edit()
                .putString(workspace.getAbsolutePath() + app.getString(R.string.pref_project), name)
                .putBoolean(app.getString(R.string.pref_init), true)
                .putBoolean(app.getString(R.string.pref_jdk_installed), true)
                .putBoolean(app.getString(R.string.pref_tip_show), false)
                .putString(app.getString(R.string.pref_workspace), workspace.getAbsolutePath())
                .commit();
        MainActivity main = (MainActivity) AppDriver.start(new Intent(Intent.ACTION_MAIN)).get();
        AppDriver.waitFor(() -> MainActivity.projectHolder != null && MainActivity.projectHolder.getCurrentProject() != null, 10000);
        return main;
    }

    private static File writeProject(File workspace, String name) throws IOException {
        File project = new File(workspace, name);
        write(new File(project, "src/app/Greeter.java"), GREETER);
        write(new File(project, "src/app/Main.java"), MAIN);
        return project;
    }

    /** Opens the drawer, long-presses the file in the project tree and picks Rename. */
    static RenameDialog rename(MainActivity main, File file) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) toolbar.getChildAt(i).performClick();
        }
        idle();
        // The app offers the menu once it isn't building; the tree is made anew after a build.
        AppDriver.waitFor(() -> !classmodel.ExploreCoordinator.isExploring()
                && com.zennotor.igneous.builder.ProjectBuilder.getInstance().isReady(), 30000);
        contextMenu(node(main, file).getViewHolder().getView(), R.id.item_rename);
        return new RenameDialog(dialog(main, R.string.tag_create_file));
    }

    static final class RenameDialog {
        final com.zennotor.igneous.fragments.dialog.RenameDialogFragment fragment;

        RenameDialog(com.zennotor.igneous.fragments.dialog.RenameDialogFragment fragment) {
            this.fragment = fragment;
        }

        View confirm() {
            return ((AlertDialog) fragment.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        }

        void enter(String name) {
            ((android.widget.EditText) fragment.getDialog().findViewById(R.id.input_new_name)).setText(name);
            idle();
        }
    }

    static void menu(MainActivity main, int itemId) {
        idle();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        if (!toolbar.getMenu().performIdentifierAction(itemId, 0)) throw new AssertionError("menu item not taken");
        idle();
    }

    @SuppressWarnings("unchecked")
    static <T extends DialogFragment> T dialog(MainActivity main, int tag) {
        AppDriver.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(main.getString(tag)) != null, 10000);
        idle();
        return (T) main.getSupportFragmentManager().findFragmentByTag(main.getString(tag));
    }

    static void positive(DialogFragment fragment) {
        View button = ((AlertDialog) fragment.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        if (!button.isEnabled()) throw new AssertionError("button disabled");
        button.performClick();
        idle();
    }

    /**
     * Waits for the node of a path to show in the drawer's tree, opening its parents; the tree may
     * be made anew meanwhile (the app reloads it after a build).
     */
    static TreeNode node(MainActivity main, File file) {
        TreeNode[] found = new TreeNode[1];
        AppDriver.waitFor(() -> {
            if (main.getProjectFragment() == null || main.getProjectFragment().treeView == null
                    || (found[0] = main.getProjectFragment().treeView.findNode(file.getAbsolutePath())) == null) return false;
            java.util.List<TreeNode> parents = new java.util.ArrayList<>();
            for (TreeNode parent = found[0].getParent(); parent != null; parent = parent.getParent()) parents.add(0, parent);
            for (TreeNode parent : parents) {
                if (!parent.isExpanded()) main.getProjectFragment().treeView.expandNode(parent);
            }
            idle();
            return found[0].getViewHolder().getView().isAttachedToWindow();
        }, 20000);
        return found[0];
    }

    /** Long-presses a view and picks the item of the context menu the system shows. */
    static void contextMenu(View view, int itemId) {
        Dialog before = ShadowDialog.getLatestDialog();
        if (!view.performLongClick()) throw new AssertionError("no context menu");
        idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        if (menu == before) throw new AssertionError("no menu shown");
        ListView list = ((android.app.AlertDialog) menu).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, itemId);
                idle();
                return;
            }
        }
        throw new AssertionError("no such item");
    }

    /**
     * Ends the test as the app would end: its build is let finish on this test's main looper (the
     * builder outlives the test) and the language server is stopped.
     */
    static void finish() {
        AppDriver.waitFor(() -> !classmodel.ExploreCoordinator.isExploring()
                && (com.zennotor.igneous.builder.ProjectBuilder.getInstance() == null
                || com.zennotor.igneous.builder.ProjectBuilder.getInstance().isReady()), 60000);
        JdtManager.getInstance().stop(false, false);
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
