/*
 * Builds and handles the long-press menus for editor tabs, the project tree and the drawer header
 * of the main activity. populateContextMenu inflates the tab menu or the project menu and prunes
 * items by selection, element kind, project type and builder state, and records whether the header
 * was pressed. handleContextItem reads that flag together with the tree's focused and selected
 * nodes to choose target paths, then opens the matching dialog with its arguments in a Bundle.
 * Populate therefore has to run before handle for the same menu. For new classes, enums and
 * interfaces the path is worked out on a worker thread, and the dialog is then posted back to the
 * UI thread.
 */
package projectmenu;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import app.io.FileUtils;
import app.io.LocalizedStrings;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.VisibilityIcon;
import com.zennotor.igneous.addons.AddonManager;
import com.zennotor.igneous.builder.ProjectBuilder;
import com.zennotor.igneous.fragments.dialog.DeleteDialogFragment;
import com.zennotor.igneous.fragments.dialog.DependencyDialogFragment;
import com.zennotor.igneous.fragments.dialog.NewClassDialogFragment;
import com.zennotor.igneous.fragments.dialog.NewIOFileDialogFragment;
import com.zennotor.igneous.fragments.dialog.ProjectInfoDialogFragment;
import com.zennotor.igneous.fragments.dialog.RenameDialogFragment;
import com.zennotor.igneous.project.Directory;
import com.zennotor.igneous.project.Element;
import com.zennotor.igneous.project.GradleProject;
import com.zennotor.igneous.project.JavaLibrary;
import com.zennotor.igneous.project.MavenProject;
import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.screen.main.CodeEditorFragment;
import com.zennotor.igneous.screen.main.CustomEditText;
import com.zennotor.igneous.screen.main.MainActivity;
import com.zennotor.igneous.screen.main.TabPagerAdapter;
import com.zennotor.igneous.util.StoragePermissionNotGrantedException;

import java.util.List;

import app.ui.MessageDialogs;

import settings.Prefs;

import classmodel.ExploreCoordinator;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ui.project.ProjectTreeFragment;

public class ContextMenuHelper {

    /**
     * Set by populateContextMenu when the pressed view is the drawer header title, and cleared for
     * tree presses. handleContextItem uses it so new files and folders go to the project root. A
     * tab press returns early and leaves it as it was.
     */
    public boolean rootSelected;

    /**
     * Opens the dependency dialog under the Maven tag and returns true so the click counts as
     * consumed.
     */
    public static boolean openMavenDependency(MainActivity mainActivity, MenuItem item) {
        DependencyDialogFragment fragment = new DependencyDialogFragment();
        fragment.showDialog(null, mainActivity.getSupportFragmentManager(), mainActivity.getString(R.string.tag_maven));
        return  true;
    }

    /**
     * Arguments must already be set on the fragment; prepareNewClass calls this through
     * runOnUiThread.
     */
    public static void showNewClassDialog(NewClassDialogFragment fragment, MainActivity mainActivity) {
        fragment.showDialog(null, mainActivity.getSupportFragmentManager(), mainActivity.getString(R.string.tag_create_class));
    }

    /**
     * Runs on the worker thread that handleContextItem starts. It reads only the first selected
     * path, even when several are selected.
     */
    public static void prepareNewClass(String[] selectedPath, Bundle bundle, MainActivity mainActivity, MenuItem item, NewClassDialogFragment fragment) {
        String paths = "";
        try {
            // A directory is kept as the target and a file is replaced by its parent, so
            // "/p/src/A.java" becomes "/p/src".
            paths = FileUtils.fileOf(selectedPath[0]).isDirectory() ? selectedPath[0] : FileUtils.fileOf(selectedPath[0]).getParent();
        } catch (StoragePermissionNotGrantedException ignored) {}
        bundle.putString(mainActivity.getString(R.string.bundle_path), paths);

        // The dialog's type code is 0 for a class, 1 for an enum and 2 for an interface; any other
        // item id keeps 0.
        int type = 0;
        switch (item.getItemId()) {
            case R.id.item_new_Class: {
                type = 0;
                break;
            }
            case R.id.item_new_Enum: {
                type = 1;
                break;
            }
            case R.id.item_new_Interface: {
                type = 2;
                break;
            }
        }
        bundle.putInt(mainActivity.getString(R.string.bundle_type), type);
        fragment.setArguments(bundle);

        // The dialog is shown on the main thread because Android fragment transactions must run
        // there, not on the worker thread.
        mainActivity.runOnUiThread(() -> showNewClassDialog(fragment, mainActivity));
    }

    /**
     *
     * @param activity requesting activity
     * @param path path of file to get properties of
     */
    public static void showFileProperties(androidx.appcompat.app.AppCompatActivity activity, String path) throws StoragePermissionNotGrantedException {
        // Bold spans cover only the label and its colon; the path and the formatted size are
        // appended as plain text after a space, with a blank line between the two entries.
        SpannableStringBuilder message = new SpannableStringBuilder();
        SpannableString pathString = new SpannableString(activity.getString(R.string.word_path) + LocalizedStrings.colon);
        pathString.setSpan(new StyleSpan(Typeface.BOLD), 0, pathString.length(), 0);
        SpannableString sizeString = new SpannableString(activity.getString(R.string.word_size) + LocalizedStrings.colon);
        sizeString.setSpan(new StyleSpan(Typeface.BOLD), 0, sizeString.length(), 0);
        // The size is computed synchronously on the calling thread, and FileUtils.fileOf can throw
        // the permission exception out of this method.
        message.append(pathString).append(' ').append(path).append('\n').append('\n').append(sizeString).append(' ').append(FileUtils.formatFileSize(FileUtils.computeSize(FileUtils.fileOf(path))));
        MessageDialogs.showSimpleMessage(activity.getString(R.string.misc_file_properties), message, activity.getSupportFragmentManager());
    }

    /**
     * The open project's counts and size, with the switch that shows every file in the tree. Opened
     * from the drawer header, which names the project; without a project it does nothing.
     */
    public static void showProjectInfo(MainActivity activity) {
        // Guards both an unset holder and an open holder that has no current project.
        Project project = MainActivity.projectHolder == null ? null : MainActivity.projectHolder.getCurrentProject();
        if (project == null) {
            return;
        }
        ProjectInfoDialogFragment fragment = new ProjectInfoDialogFragment();
        Bundle arguments = new Bundle();
        // The dialog receives the project info and the current show-all flag so it opens in the
        // present state.
        arguments.putSerializable(activity.getString(R.string.bundle_info), project.getInfo());
        arguments.putBoolean(activity.getString(R.string.bundle_show), project.getProperties().isShowAll());
        fragment.setArguments(arguments);
        fragment.showDialog(null, activity.getSupportFragmentManager(), activity.getString(R.string.tag_project_info));
    }

    /**
     * @param activity the requesting activity
     * @param menu the menu to populate
     * @param view the view that was clicked
     */
    public void populateContextMenu(MainActivity activity, Menu menu, View view) {
        // Long-pressing an editor tab gets the tab menu only, and none of the tree pruning below.
        if (view instanceof com.google.android.material.tabs.TabLayout.TabView) {
            activity.getMenuInflater().inflate(R.menu.tab_context_menu, menu);
            // When the selected tab position is valid and its file is not editable, the lock item
            // is retitled to unlock; handleContextItem toggles the state through the same item id.
            if (((TabPagerAdapter) activity.viewPager.getAdapter()).isValidPosition(activity.select)) {
                if (!CodeEditorFragment.isEditable(((TabPagerAdapter) activity.viewPager.getAdapter()).getPath(activity.select))) {
                    menu.findItem(R.id.item_lock).setTitle(activity.getString(R.string.menu_context_editor_unlock));
                }
            }
            return;
        }

        rootSelected = view.getId() == R.id.nav_header_title;
        // A tree press with no focused node adds nothing, so no menu appears.
        if (!rootSelected && activity.getProjectTabs().getTree() == null) {
            return;
        }
        try {
            // While the builder is not ready or an exploration is running the menu stays empty and
            // is not shown.
            if (!ProjectBuilder.requireInstance().isReady() || ExploreCoordinator.isExploring()) {
                return;
            }
        } catch (InstantiationException ie) {
            // the menu is still shown
        }
        activity.getMenuInflater().inflate(R.menu.project_context_menu, menu);
        if (rootSelected) {
            // The size is captured first and index 1 is removed each time because later items
            // shift down; with 8 items, 7 removals leave only item 0. The next lines then look up
            // item_new's submenu in what remains.
            int size = menu.size();
            for (int i = 1; i < size; i++) {
                menu.removeItem(menu.getItem(1).getItemId());
            }
            // At the root, creation is limited to what the submenu keeps after the class,
            // interface, enum and package entries are removed.
            SubMenu subMenu = menu.findItem(R.id.item_new).getSubMenu();
            subMenu.removeItem(R.id.item_new_Class);
            subMenu.removeItem(R.id.item_new_Interface);
            subMenu.removeItem(R.id.item_new_Enum);
            subMenu.removeItem(R.id.item_new_package);
        }
        else {
            rootSelected = false;
            com.unnamed.b.atv.view.AndroidTreeView treeView = activity.getProjectFragment().treeView;
            Project project = MainActivity.projectHolder.getCurrentProject();
            if (project == null) {
                // Logs a message-less exception to Crashlytics and clears the menu so nothing is
                // offered without a project.
                FirebaseCrashlytics.getInstance().recordException(new Exception());
                menu.clear();
                return;
            }
            List<com.unnamed.b.atv.model.TreeNode> nodeList = treeView.getSelected();
            // Rename acts on a single path, so it is dropped when more than one node is selected.
            if (nodeList.size() > 1) {
                menu.removeItem(R.id.item_rename);
            }
            // Rename and delete decisions use the focused node, not the selection.
            Element elementAtPath = project.getElementByPath(activity.getProjectTabs().getTree().getValue().toString());
            // Source, source-parent and library directories cannot be renamed or deleted from this
            // menu.
            if (elementAtPath instanceof Directory && (((Directory) elementAtPath).getKind() == Directory.Kind.SOURCE || ((Directory) elementAtPath).getKind() == Directory.Kind.SOURCE_PARENT
                    || ((Directory) elementAtPath).getKind() == Directory.Kind.LIBRARY)) {
                menu.removeItem(R.id.item_rename);
                menu.removeItem(R.id.item_delete);
            }
            else {
                // Java libraries in Gradle or Maven projects are protected in the same way.
                if (elementAtPath instanceof JavaLibrary && (project instanceof GradleProject || project instanceof MavenProject)) {
                    menu.removeItem(R.id.item_rename);
                    menu.removeItem(R.id.item_delete);
                }
            }
            if (project instanceof MavenProject && (AddonManager.isAddonActive(3))) {
                MavenProject mavenProject = (MavenProject) project;
                if (mavenProject.hasDependencySupport()) {
                    // Added with item id 0 and order 41; its click goes straight to
                    // openMavenDependency.
                    menu.add(0, 0, 41, R.string.misc_item_maven_dependency).setOnMenuItemClickListener(item -> openMavenDependency(activity, item));
                    if (mavenProject.isDependencyPath(activity.getProjectTabs().getTree().getValue().toString())) {
                        // Walking from index size-3 down to 0 keeps lower indices valid while
                        // removing, and leaves only the last two items; with 10 items indices 7 to
                        // 0 go and 8 and 9 stay.
                        for (int i = menu.size() - 3; i >= 0; i--) {
                            menu.removeItem(menu.getItem(i).getItemId());
                        }
                        // The dependency root folder itself, the project path joined with the
                        // dependency folder name, also loses the file-path item. The return then
                        // skips all further pruning.
                        if (activity.getProjectTabs().getTree().getValue().toString().equals(project.getPath() + LocalizedStrings.backslash + activity.getString(R.string.project_maven_dependency))) {
                            menu.removeItem(R.id.item_file_path);
                        }
                        return;
                    }
                }
            }
            // With a selection the first selected node decides whether Java creation items are
            // offered; without one the focused node decides.
            if (nodeList.size() > 0) {
                if (!project.isInSourceTree(project.getElementByPath(nodeList.get(0).getValue().toString()))) {
                    SubMenu subMenu = menu.findItem(R.id.item_new).getSubMenu();
                    subMenu.removeItem(R.id.item_new_Class);
                    subMenu.removeItem(R.id.item_new_Interface);
                    subMenu.removeItem(R.id.item_new_Enum);
                    subMenu.removeItem(R.id.item_new_package);
                }
            }
            else {
                if (!project.isInSourceTree(project.getElementByPath(activity.getProjectTabs().getTree().getValue().toString()))) {
                    SubMenu subMenu = menu.findItem(R.id.item_new).getSubMenu();
                    subMenu.removeItem(R.id.item_new_Class);
                    subMenu.removeItem(R.id.item_new_Interface);
                    subMenu.removeItem(R.id.item_new_Enum);
                    subMenu.removeItem(R.id.item_new_package);
                }
            }
            // Exactly one of item_select and item_select_all stays, depending on treeView.isSelectionModeEnabled().
            if (treeView.isSelectionModeEnabled()) {
                menu.removeItem(R.id.item_select);
            }
            else {
                menu.removeItem(R.id.item_select_all);
            }
        }
    }

    /**
     * Returns true when the click is handled; it returns false when there are no project tabs, on
     * a storage permission failure, or for an id not handled here.
     */
    public boolean handleContextItem(MainActivity activity, MenuItem item) {
        if (activity.getProjectTabs() == null) {
            return false;
        }
        String selectedPathString;
        if (activity.getProjectTabs().getTree() == null) {
            // No focused node leaves an empty path, which later reaches fileOf or the dialogs
            // unchanged.
            selectedPathString = "";
        }
        else {
            selectedPathString = activity.getProjectTabs().getTree().getValue().toString();
        }
        // Holds one path by default; it is resized only when selection mode has selected nodes.
        String[] selectedPath = new String[1];
        ProjectTreeFragment fragment = activity.getProjectFragment();
        Bundle bundle = new Bundle();
        com.unnamed.b.atv.view.AndroidTreeView treeView = fragment.treeView;
        // selectedPath holds every selected node path when treeView.isSelectionModeEnabled() is true and nodes are
        // selected. Otherwise it holds one element, the focused node path.
        if (treeView.isSelectionModeEnabled()) {
            List<com.unnamed.b.atv.model.TreeNode> nodeList = treeView.getSelected();
            if (nodeList.size() > 0) {
                // Sized from a second getSelected() call and filled from nodeList, so both calls
                // are expected to return the same nodes.
                selectedPath = new String[fragment.treeView.getSelected().size()];

                for (int p = 0; p < selectedPath.length; p++) {
                    selectedPath[p] = nodeList.get(p).getValue().toString();
                }
                selectedPath[0] = nodeList.get(0).getValue().toString();
            }
            else {
                selectedPath[0] = selectedPathString;
            }
        }
        else {
            selectedPath[0] = selectedPathString;
        }
        try {
            switch (item.getItemId()) {
                /*
                NEW
                 */
                case R.id.item_new_file: {
                    NewIOFileDialogFragment newIOFileDialogFragment = new NewIOFileDialogFragment();
                    // The byte type tells NewIOFileDialogFragment what to create: 0 for a file, 1
                    // for a folder and 2 for a package.
                    bundle.putByte(activity.getString(R.string.bundle_type), (byte) 0);
                    // The root uses the project path; otherwise the first path is kept if it is a
                    // directory, or replaced by its parent if it is a file.
                    String paths = rootSelected ? MainActivity.projectHolder.getCurrentProject().getPath() :
                            FileUtils.fileOf(selectedPath[0]).isDirectory() ? selectedPath[0] : FileUtils.fileOf(selectedPath[0]).getParent();
                    bundle.putString(activity.getString(R.string.bundle_path), paths);
                    newIOFileDialogFragment.setArguments(bundle);
                    newIOFileDialogFragment.showDialog(null, activity.getSupportFragmentManager(), activity.getString(R.string.tag_create_file));
                    return true;
                }
                case R.id.item_new_folder: {
                    NewIOFileDialogFragment newIOFileDialogFragment = new NewIOFileDialogFragment();
                    bundle.putByte(activity.getString(R.string.bundle_type), (byte) 1);
                    String paths = rootSelected ? MainActivity.projectHolder.getCurrentProject().getPath() :
                            FileUtils.fileOf(selectedPath[0]).isDirectory() ? selectedPath[0] : FileUtils.fileOf(selectedPath[0]).getParent();
                    bundle.putString(activity.getString(R.string.bundle_path), paths);
                    newIOFileDialogFragment.setArguments(bundle);
                    newIOFileDialogFragment.showDialog(null, activity.getSupportFragmentManager(), activity.getString(R.string.tag_create_file));
                    return true;
                }
                case R.id.item_new_package: {
                    NewIOFileDialogFragment newIOFileDialogFragment = new NewIOFileDialogFragment();
                    bundle.putByte(activity.getString(R.string.bundle_type), (byte) 2);
                    // rootSelected is not checked here, since populateContextMenu removes the
                    // package item for root presses.
                    String paths = FileUtils.fileOf(selectedPath[0]).isDirectory() ? selectedPath[0] : FileUtils.fileOf(selectedPath[0]).getParent();
                    bundle.putString(activity.getString(R.string.bundle_path), paths);
                    newIOFileDialogFragment.setArguments(bundle);
                    newIOFileDialogFragment.showDialog(null, activity.getSupportFragmentManager(), activity.getString(R.string.tag_create_file));
                    return true;
                }
                case R.id.item_new_Class:
                case R.id.item_new_Enum:
                case R.id.item_new_Interface: {
                    NewClassDialogFragment newClassDialogFragment = new NewClassDialogFragment();
                    // The local copy gives the lambda an effectively final reference, because
                    // selectedPath is reassigned above.
                    String[] paths = selectedPath;
                    new Thread(() -> prepareNewClass(paths, bundle, activity, item, newClassDialogFragment)).start();
                    return true;
                }
                /*
                POPUPS
                 */
                case R.id.item_lock: {
                    // Read the global read-only preference, which decides whether the lock icon
                    // stays visible after toggling.
                    boolean readOnlyMode = Prefs.getPreferences().getBoolean(BaseActivity.appContext.getString(R.string.pref_read_only), false);
                    String fileOpen = ((TabPagerAdapter) activity.viewPager.getAdapter()).getPath(activity.select);
                    // The open tab's page view is found by a tag equal to the file path; without
                    // it only the stored editable flag changes.
                    View view = activity.viewPager.findViewWithTag(fileOpen);
                    VisibilityIcon v = view == null ? null : view.findViewById(R.id.visibility);
                    CustomEditText editText = view == null ? null : view.findViewById(R.id.core);
                    /*
                    Whether the file is currently editable
                     */
                    boolean fileEditable = CodeEditorFragment.isEditable(fileOpen);
                    if (v != null) {
                        // The icon is shown when read-only mode is on or the file was editable,
                        // and it takes the state from before the toggle. The editor gets the new
                        // editable value.
                        if (readOnlyMode || fileEditable) {
                            v.setVisibility(View.VISIBLE);
                            v.setEnabledState(fileEditable);
                            editText.setEditable(!fileEditable);

                        } else {
                            v.setVisibility(View.GONE);
                        }
                    }
                    // The stored flag flips whether or not a view was found, so
                    // populateContextMenu's lock title follows it next time.
                    CodeEditorFragment.setEditable(fileOpen, !fileEditable);
                    // Options menu items that depend on the editable state are refreshed after
                    // this change.
                    activity.invalidateOptionsMenuLater();
                    return true;
                }
                case R.id.item_rename: {
                    RenameDialogFragment renameDialogFrag = new RenameDialogFragment();
                    // Rename uses the focused path rather than the selection; the dialog type is 1
                    // for a directory and 0 for a file.
                    byte type = FileUtils.fileOf(selectedPathString).isDirectory() ? (byte) 1 : (byte) 0;
                    bundle.putByte(activity.getString(R.string.bundle_type), type);
                    bundle.putString(activity.getString(R.string.bundle_path), selectedPathString);
                    renameDialogFrag.setArguments(bundle);
                    renameDialogFrag.showDialog(null, activity.getSupportFragmentManager(), activity.getString(R.string.tag_create_file));
                    return true;
                }
                case R.id.item_delete: {
                    DeleteDialogFragment deleteDialogFragment = new DeleteDialogFragment();
                    // Delete passes every selected path in a string array, so a multi-selection is
                    // removed together.
                    bundle.putStringArray(activity.getString(R.string.bundle_path), selectedPath);
                    deleteDialogFragment.setArguments(bundle);
                    deleteDialogFragment.showDialog(null, activity.getSupportFragmentManager(), activity.getString(R.string.tag_delete_file));
                    return true;
                }
                case R.id.item_file_path_tab: {
                    // Properties for a tab use the selected tab's file path, not the tree focus.
                    showFileProperties(activity, ((TabPagerAdapter) activity.viewPager.getAdapter()).getPath(activity.select));
                    return true;
                }
                case R.id.item_file_path: {
                    showFileProperties(activity, selectedPathString);
                    return true;
                }
                case R.id.item_select_all: {
                    treeView.selectAll(false);
                    return true;
                }
                case R.id.item_select: {
                    // Turning on selection mode makes the next populateContextMenu offer
                    // select-all in place of select.
                    treeView.setSelectionModeEnabled(true);
                    return true;
                }
            }
        } catch (StoragePermissionNotGrantedException e) {
            // A permission failure from fileOf or computeSize leaves the click unhandled, and no
            // dialog opens.
            return false;
        }
        return false;
    }

}
