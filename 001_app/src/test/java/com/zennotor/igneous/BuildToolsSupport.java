package com.zennotor.igneous;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.launch.Launcher;

import classmodel.ExploreCoordinator;

import com.android.billingclient.api.TestPurchases;
import com.unnamed.b.atv.model.TreeNode;
import com.zennotor.igneous.addons.AddonAdapter;
import com.zennotor.igneous.addons.AddonManager;
import com.zennotor.igneous.builder.ProjectBuilder;
import com.zennotor.igneous.fragments.dialog.AddonDialogFragment;
import com.zennotor.igneous.fragments.dialog.NewProjectDialogFragment;
import com.zennotor.igneous.fragments.dialog.SetupSupport;
import com.zennotor.igneous.process.ProcessService;
import com.zennotor.igneous.screen.main.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import settings.Prefs;

/** What the build tools' tests do as a user: menus, dialogs, the add-on store. */
public final class BuildToolsSupport {

    private BuildToolsSupport() {
    }

    /**
     * A new process of a new install, to call before AppDriver.start: Robolectric runs every test
     * in one process, and the add-ons, purchases and projects a new process starts without would
     * otherwise be the last test's.
     */
    public static void newProcess() {
        SetupSupport.newInstall();
        AddonManager.installedAddons = new Launcher[0];
        AddonManager.enabledAddonIds.clear();
        AddonManager.loaded = false;
        AddonManager.purchasesChecked = false;
        TestPurchases.clear();
    }

    /**
     * The user's Maven settings (<root>/.m2/settings.xml, Maven's own place under the user.home the
     * app gives it): the local repository is this machine's, so Maven finds what it already has.
     */
    public static void useLocalRepository(Context context) throws IOException {
        File m2 = new File(context.getExternalFilesDir(null), ".m2");
        m2.mkdirs();
        Files.write(new File(m2, "settings.xml").toPath(), ("<settings><localRepository>"
                + new File(System.getProperty("user.home"), ".m2/repository").getAbsolutePath()
                + "</localRepository></settings>\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Picks an item of the main screen's options menu as the toolbar does, once it is enabled. */
    public static void menu(MainActivity main, int id) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        AppDriver.waitFor(() -> toolbar.getMenu().findItem(id) != null && toolbar.getMenu().findItem(id).isEnabled(), 30000);
        toolbar.getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    /** The dialog shown under the tag, once it shows. */
    @SuppressWarnings("unchecked")
    public static <T extends DialogFragment> T dialog(FragmentManager fm, int tag) {
        String name = BaseActivity.appContext.getString(tag);
        AppDriver.waitFor(() -> fm.findFragmentByTag(name) != null, 5000);
        return (T) fm.findFragmentByTag(name);
    }

    /** Clicks a button of a shown dialog fragment and lets the main looper run what it posted. */
    public static void click(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Lays a list out as the screen would, so its rows exist. */
    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }

    /** Clicks the row of a list that shows the given position. */
    public static void clickRow(RecyclerView list, int position) {
        layout(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The Console's process service as the system runs it: the Console binds to it, and each start
     * request reaches it (call serve after a screen asked for a run).
     */
    public static ProcessService processService() {
        Application app = RuntimeEnvironment.getApplication();
        ProcessService service = Robolectric.buildService(ProcessService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProcessService.class), service.onBind(null));
        return service;
    }

    /** Hands the service each start request made so far. */
    public static void serve(ProcessService service) {
        Intent start;
        while ((start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service.onStartCommand(start, 0, ++startId);
        }
        ShadowLooper.idleMainLooper();
    }

    private static int startId;

    /** The screen the given one started last, opened as the system would. */
    public static Activity next(Activity from) {
        Intent[] next = new Intent[1];
        AppDriver.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, 60000);
        return AppDriver.open(next[0]).get();
    }

    /** Clicks the add-on's row in the add-ons dialog. */
    public static void clickAddon(AddonDialogFragment addons, int addonId) {
        RecyclerView list = addons.getDialog().findViewById(R.id.recycler_view);
        clickRow(list, ((AddonAdapter) list.getAdapter()).positionsById.get(addonId));
    }

    /**
     * Gets the Maven add-on (3) as a user does: its row asks for a reward ad; the ad stand-in has
     * none, and a reward that could not be shown is granted; the module store then downloads the
     * add-on's module and the add-on installs.
     */
    public static void unlockMaven(MainActivity main) {
        menu(main, R.id.action_addon);
        AddonDialogFragment addons = dialog(main.getSupportFragmentManager(), R.string.tag_addons);
        clickAddon(addons, 3);
        click(dialog(addons.getChildFragmentManager(), R.string.tag_confirm), DialogInterface.BUTTON_POSITIVE);
        AppDriver.waitFor(() -> Prefs.get().getBoolean(main.getString(R.string.pref_maven_installed), false), 60000);
        click(addons, DialogInterface.BUTTON_POSITIVE);
    }

    /** Creates a Maven project with the New project dialog; returns its folder once it is open. */
    public static File newMavenProject(MainActivity main, String group, String artifact) {
        menu(main, R.id.action_new_project);
        NewProjectDialogFragment create = dialog(main.getSupportFragmentManager(), R.string.tag_create_project);
        create.binding.spinnerType.setSelection(2);
        ShadowLooper.idleMainLooper();
        create.binding.inputGroup.setText(group);
        create.binding.inputArtifact.setText(artifact);
        click(create, DialogInterface.BUTTON_POSITIVE);
        AppDriver.waitFor(() -> MainActivity.projectHolder.getCurrentProject() != null && ready(), 60000);
        return new File(MainActivity.projectHolder.getCurrentProject().getPath());
    }

    /** No scan running and the builder ready: the app offers its menus again. */
    public static boolean ready() {
        ShadowLooper.idleMainLooper();
        return !ExploreCoordinator.isExploring() && ProjectBuilder.getInstance() != null && ProjectBuilder.getInstance().isReady();
    }

    /** The node of a path in the drawer's project tree, once the app shows it. */
    public static TreeNode node(MainActivity main, File file) {
        TreeNode[] found = new TreeNode[1];
        AppDriver.waitFor(() -> ready() && main.getProjectFragment() != null && main.getProjectFragment().treeView != null
                && (found[0] = main.getProjectFragment().treeView.findNode(file.getAbsolutePath())) != null, 60000);
        return found[0];
    }

    /** Long-presses a view and picks the item with the given title in the context menu shown. */
    public static void contextMenu(View view, String title) {
        android.app.AlertDialog menu = longPress(view);
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) list.getAdapter().getItem(i);
            if (item.getTitle().toString().equals(title)) {
                list.performItemClick(null, i, item.getItemId());
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    /** The titles of the context menu a long press shows; the menu is then closed. */
    public static List<String> contextMenuTitles(View view) {
        android.app.AlertDialog menu = longPress(view);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            titles.add(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString());
        }
        menu.dismiss();
        ShadowLooper.idleMainLooper();
        return titles;
    }

    private static android.app.AlertDialog longPress(View view) {
        Dialog before = ShadowDialog.getLatestDialog();
        view.performLongClick();
        ShadowLooper.idleMainLooper();
        if (ShadowDialog.getLatestDialog() == before) throw new AssertionError("no context menu");
        return (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    }
}
