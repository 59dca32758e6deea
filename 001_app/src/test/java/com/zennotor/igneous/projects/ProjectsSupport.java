package com.zennotor.igneous.projects;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.zennotor.igneous.AppDriver;
import com.zennotor.igneous.R;
import com.zennotor.igneous.screen.main.MainActivity;

import com.unnamed.b.atv.model.TreeNode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import settings.Prefs;
import ui.project.ProjectTreeFragment;

/** Drives the main screen's project parts as a user does, on a workspace the test makes. */
final class ProjectsSupport {

    private ProjectsSupport() {
    }

    /**
     * Starts the app as the first-run setup leaves it (its message answered, the JDK flag set and
     * the workspace chosen), storing them where the app keeps them.
     */
    static ActivityController<MainActivity> start(File workspace) {
        return start(workspace, "");
    }

    /** As start(workspace), with the project the app reopens (the one it last had open there). */
    static ActivityController<MainActivity> start(File workspace, String lastProject) {
        Context app = RuntimeEnvironment.getApplication();
        Prefs.preferences = null;
        Prefs.get(app).edit()
                .putString(workspace.getAbsolutePath() + app.getString(R.string.pref_project), lastProject)
                .putBoolean(app.getString(R.string.pref_init), true)
                .putBoolean(app.getString(R.string.pref_jdk_installed), true)
                .putBoolean(app.getString(R.string.pref_tip_show), false)
                .putString(app.getString(R.string.pref_workspace), workspace.getAbsolutePath())
                .commit();
        return coldStart();
    }

    /**
     * Starts the app as a new process does: the project session and holder, the open tabs, the
     * add-ons loaded and the preference store a new process starts without are dropped (Robolectric
     * keeps static fields from test to test); what the app stored stays. The user has bought nothing.
     */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> coldStart() {
        com.android.billingclient.api.TestPurchases.clear();
        com.zennotor.igneous.addons.AddonManager.installedAddons = new app.launch.Launcher[0];
        com.zennotor.igneous.addons.AddonManager.enabledAddonIds.clear();
        com.zennotor.igneous.addons.AddonManager.loaded = false;
        com.zennotor.igneous.addons.AddonManager.purchasesChecked = false;
        classmodel.ProjectSession.instance = null;
        MainActivity.projectHolder = null;
        com.zennotor.igneous.screen.main.TabPagerAdapter.tabPaths.clear();
        com.zennotor.igneous.screen.main.TabPagerAdapter.pageManager.clearPages(true);
        main = (ActivityController<MainActivity>) AppDriver.start(new Intent(Intent.ACTION_MAIN));
        idle();
        return main;
    }

    private static ActivityController<MainActivity> main;

    /**
     * Ends a test: lets the build and the scans it started finish on this test's main looper (the
     * builder outlives the test, and a build whose messages were left behind would stay running),
     * then closes the main screen.
     */
    static void settle() {
        // A finished build may start the next one at once, so the builder must stay ready a while.
        int[] quiet = new int[1];
        AppDriver.waitFor(() -> (quiet[0] = !classmodel.ExploreCoordinator.isExploring()
                && (com.zennotor.igneous.builder.ProjectBuilder.getInstance() == null
                || com.zennotor.igneous.builder.ProjectBuilder.getInstance().isReady()) ? quiet[0] + 1 : 0) > 10, 60000);
        if (main != null) main.pause().stop().destroy();
        main = null;
        idle();
    }

    /** The text of the snackbar the main screen shows. */
    static String snackbar(MainActivity activity) {
        int id = com.google.android.material.R.id.snackbar_text;
        AppDriver.waitFor(() -> activity.getMainContentView().getRootView().findViewById(id) != null, 5000);
        return ((android.widget.TextView) activity.getMainContentView().getRootView().findViewById(id)).getText().toString();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Picks an item of the toolbar's options menu, once the app offers it (not while it builds). */
    static void menu(MainActivity activity, int itemId) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        AppDriver.waitFor(() -> toolbar.getMenu().findItem(itemId) != null && toolbar.getMenu().findItem(itemId).isEnabled(), 60000);
        if (!toolbar.getMenu().performIdentifierAction(itemId, 0)) {
            throw new AssertionError("menu item not taken: " + activity.getResources().getResourceEntryName(itemId));
        }
        idle();
    }

    @SuppressWarnings("unchecked")
    static <T extends DialogFragment> T dialog(FragmentManager manager, String tag) {
        AppDriver.waitFor(() -> manager.findFragmentByTag(tag) != null, 5000);
        return (T) manager.findFragmentByTag(tag);
    }

    static AlertDialog alert(DialogFragment fragment) {
        return (AlertDialog) fragment.getDialog();
    }

    static void positive(DialogFragment fragment) {
        View button = alert(fragment).getButton(DialogInterface.BUTTON_POSITIVE);
        if (!button.isEnabled()) throw new AssertionError("button disabled");
        button.performClick();
        idle();
    }

    static ProjectTreeFragment tree(MainActivity activity) {
        AppDriver.waitFor(() -> activity.getProjectFragment() != null && activity.getProjectFragment().treeView != null, 60000);
        ready();
        return activity.getProjectFragment();
    }

    /**
     * Waits until the app stays idle a while: no scan running and the builder ready (a build's end
     * is posted from its thread and rebuilds the tree, so one idle look is not enough).
     */
    static void ready() {
        int[] quiet = new int[1];
        AppDriver.waitFor(() -> (quiet[0] = !classmodel.ExploreCoordinator.isExploring()
                && com.zennotor.igneous.builder.ProjectBuilder.getInstance().isReady() ? quiet[0] + 1 : 0) > 10, 60000);
        idle();
    }

    /**
     * Waits for the node of a path to show in the drawer's tree, once the app is idle (the tree is
     * rebuilt when a build ends), and opens its parents.
     */
    static TreeNode node(MainActivity activity, File file) {
        TreeNode[] found = new TreeNode[1];
        AppDriver.waitFor(() -> {
            ready();
            ProjectTreeFragment fragment = activity.getProjectFragment();
            if (fragment == null || fragment.treeView == null) return false;
            found[0] = fragment.treeView.findNode(file.getAbsolutePath());
            return found[0] != null;
        }, 60000);
        for (TreeNode parent = found[0].getParent(); parent != null; parent = parent.getParent()) {
            if (!parent.isExpanded()) activity.getProjectFragment().treeView.expandNode(parent);
        }
        idle();
        return found[0];
    }

    /** Opens the drawer with the toolbar's navigation button. */
    static void openDrawer(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) toolbar.getChildAt(i).performClick();
        }
        idle();
    }

    /** Long-presses a view and returns the menu dialog shown (the app offers none while it builds). */
    private static android.app.AlertDialog longPress(View view) {
        ready();
        Dialog before = ShadowDialog.getLatestDialog();
        if (!view.performLongClick()) throw new AssertionError("no context menu");
        idle();
        if (ShadowDialog.getLatestDialog() == before) throw new AssertionError("no menu shown");
        return (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static int position(android.app.AlertDialog menu, int id) {
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == id) return i;
        }
        throw new AssertionError("no item " + menu.getContext().getResources().getResourceEntryName(id));
    }

    /**
     * Long-presses a view and picks the context menu's items in turn (a sub-menu's item after its
     * parent), in the menu dialogs the system shows.
     */
    static void contextMenu(View view, int... itemIds) {
        android.app.AlertDialog menu = longPress(view);
        for (int id : itemIds) {
            menu.getListView().performItemClick(null, position(menu, id), id);
            idle();
            if (ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog) menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        }
    }

    /** The title of an item of the context menu a long press shows; the menu is then closed. */
    static String contextMenuTitle(View view, int itemId) {
        android.app.AlertDialog menu = longPress(view);
        String title = ((android.view.MenuItem) menu.getListView().getAdapter().getItem(position(menu, itemId))).getTitle().toString();
        menu.dismiss();
        idle();
        return title;
    }

    /**
     * In the folder or file browser a dialog opened, taps the entries by name in turn; a folder
     * browser is then closed with Done.
     */
    static void browse(DialogFragment owner, String... names) {
        Context app = RuntimeEnvironment.getApplication();
        FragmentManager children = owner.getChildFragmentManager();
        AppDriver.waitFor(() -> children.findFragmentByTag(app.getString(R.string.tag_browse_folder)) != null
                || children.findFragmentByTag(app.getString(R.string.tag_browse_file)) != null, 5000);
        DialogFragment folders = (DialogFragment) children.findFragmentByTag(app.getString(R.string.tag_browse_folder));
        DialogFragment browser = folders != null ? folders
                : (DialogFragment) children.findFragmentByTag(app.getString(R.string.tag_browse_file));
        idle();
        com.zennotor.igneous.DirectoryBrowserView list = browser.getDialog().findViewById(R.id.list);
        for (String name : names) {
            int position = -1;
            for (int i = 0; i < list.adapter.entries.size(); i++) {
                if (new File(list.adapter.entries.get(i)).getName().equals(name)) position = i;
            }
            if (position < 0) throw new AssertionError("not listed: " + name + " in " + list.adapter.entries);
            list.scrollToPosition(position);
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1000, 2000);
            list.findViewHolderForAdapterPosition(position).itemView.performClick();
            idle();
        }
        if (folders != null) positive(folders);
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static boolean shown(Intent intent, Class<?> type) {
        return intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName());
    }

    static Intent nextStarted(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
