/*
 * Wires the main activity's options menu: bindMenu caches each item, configureMenuItems applies
 * icon tints and click listeners, and refreshMenu or refreshMenuWithText recompute which items are
 * enabled from project, process, JDK-preference and undo state. The static handlers open dialogs,
 * start runs, rebuild or format. Formatting runs on a worker thread and hands its result to the UI
 * thread through replaceEditorText, which then posts the undo bookkeeping. menuReady gates
 * refreshes: until bindMenu has finished, a refresh only invalidates the options menu. The item
 * fields stay null until bindMenu runs, so instance methods that touch them depend on it having
 * run first.
 */
package app.menu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import app.format.CodeFormatter;
import app.io.DebugLog;
import app.io.SafeRunner;
import settings.Prefs;
import app.process.ProcessEntry;
import app.project.ProjectBuildHandler;
import app.project.ProjectLoader;
import app.theme.DarkThemeCheck;
import app.theme.ThemeAddon;
import com.google.android.material.snackbar.Snackbar;
import app.ui.SnackbarHelper;
import bootstrap.AppBootstrap;

import classmodel.ExploreCoordinator;
import classmodel.ProjectSession;

import com.zennotor.igneous.Application;
import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.OutputActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.SettingsActivity;
import com.zennotor.igneous.addons.AddonManager;
import com.zennotor.igneous.builder.ProjectBuilder;
import com.zennotor.igneous.fragments.dialog.AddonDialogFragment;
import com.zennotor.igneous.fragments.dialog.ImportDialogFragment;
import com.zennotor.igneous.fragments.dialog.ModuleDialogFragment;
import com.zennotor.igneous.fragments.dialog.NewProjectDialogFragment;
import com.zennotor.igneous.fragments.dialog.OpenDialogFragment;
import com.zennotor.igneous.fragments.dialog.RunConfigurationDialogFragment;
import com.zennotor.igneous.fragments.dialog.StopThreadDialogFragment;
import com.zennotor.igneous.process.ProcessService;
import com.zennotor.igneous.project.MavenProject;
import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.screen.main.CodeEditorFragment;
import com.zennotor.igneous.screen.main.CustomEditText;
import com.zennotor.igneous.screen.main.MainActivity;
import com.zennotor.igneous.screen.main.TabPagerAdapter;
import com.zennotor.igneous.screen.main.UndoRedo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Item fields are reassigned each time bindMenu is called with a menu, so they always point at the
 * menu most recently bound.
 */
public class MainMenuController {
    public MenuItem searchItem;
    public MenuItem runJshellItem;
    public MenuItem newProjectItem;
    public MenuItem openItem;
    public MenuItem importItem;
    public MenuItem addonItem;
    public MenuItem runConfigurationItem;
    public MenuItem moduleItem;
    public MenuItem rebuildItem;
    public MenuItem reformatItem;
    public MenuItem settingsItem;
    public MenuItem undoItem;
    public MenuItem redoItem;
    public MenuItem runItem;
    public MenuItem stopItem;
    /**
     * Set to true only at the end of bindMenu and never cleared in this class; while it is false,
     * refreshMenuWithText falls back to invalidating the options menu.
     */
    public boolean menuReady;

    /**
     * Finds the editor of the selected tab by looking up the view tagged with that tab's path and
     * then its R.id.core child. It returns without a change when no tab is selected (position -1),
     * when the tagged view isn't found, or when that view has no editor. runFormatter calls it
     * through runOnUiThread because it changes a view.
     */
    public static void replaceEditorText(MainActivity activity, String newText) {
        int tabIndex = activity.tabLayout.getSelectedTabPosition();
        if (tabIndex == -1) {
            return;
        }

        TabPagerAdapter adapter = (TabPagerAdapter) activity.viewPager.getAdapter();
        View tabView = activity.viewPager.findViewWithTag(adapter.getPath(tabIndex));
        CustomEditText editText = tabView == null ? null : tabView.findViewById(R.id.core);
        if (editText == null) {
            return;
        }

        int selectionStart = editText.getSelectionStart();
        CharSequence originalText = editText.getText();
        editText.replaceText(newText);
        CustomEditText fixedEditText = editText;
        // Selection and original text are captured before replaceText replaces them. The undo
        // bookkeeping is posted so it runs after the text change has been handled.
        editText.post(() -> applyTextChange(fixedEditText, selectionStart, originalText, newText));
    }

    /**
     * Runs on the worker thread started by onFormatClick. A null result from formatCurrent is
     * treated as a failed format and shows the long failure snackbar. Any exception's message is
     * shown in a short snackbar instead. Only the text swap is sent to the UI thread.
     */
    public static void runFormatter(MainActivity activity) {
        try {
            String formattedCode = CodeFormatter.current().formatCurrent();
            if (formattedCode == null) {
                SnackbarHelper.postSnackbar(activity.getString(R.string.message_other_format_failed), Snackbar.LENGTH_LONG);
                return;
            }

            activity.runOnUiThread(() -> replaceEditorText(activity, formattedCode));
        } catch (Exception e) {
            SnackbarHelper.postSnackbar(e.getMessage(), Snackbar.LENGTH_SHORT);
        }
    }

    /**
     * The click is consumed at once, and formatting continues on a new thread so the menu click
     * returns immediately.
     */
    public static boolean onFormatClick(MainActivity activity, MenuItem item) {
        new Thread(() -> runFormatter(activity)).start();
        return true;
    }

    public static boolean onSettingsClick(MainActivity activity, MenuItem item) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
        return true;
    }

    /**
     * Undoes on the current UndoRedo only when a registry and a current entry exist, but refreshes
     * the menu in every case so undo and redo enablement matches the history.
     */
    private boolean onUndoClick(MainActivity activity, MenuItem item) {
        if (MainActivity.undoRedoRegistry != null && MainActivity.undoRedoRegistry.getCurrent() != null) {
            MainActivity.undoRedoRegistry.getCurrent().undo();
        }
        refreshMenu(activity);
        return true;
    }

    /**
     * Mirror of onUndoClick for redo; the menu is refreshed even when there was nothing to redo.
     */
    private boolean onRedoClick(MainActivity activity, MenuItem item) {
        if (MainActivity.undoRedoRegistry != null && MainActivity.undoRedoRegistry.getCurrent() != null) {
            MainActivity.undoRedoRegistry.getCurrent().redo();
        }
        refreshMenu(activity);
        return true;
    }

    /**
     * Sets activity.jshell only while the delegated click runs. This way startRun reads it as true
     * and copies it into the intent extra, and a plain run click afterwards sees false again.
     */
    public static boolean runWithJshell(final MainActivity activity, MenuItem.OnMenuItemClickListener onMenuItemClickListener, MenuItem item) {
        activity.jshell = true;
        boolean result = onMenuItemClickListener.onMenuItemClick(item);
        activity.jshell = false;
        return result;
    }

    public static boolean onNewProjectClick(MainActivity activity, MenuItem item) {
        NewProjectDialogFragment dialog = new NewProjectDialogFragment();
        dialog.showDialog(null, activity.getSupportFragmentManager(), activity.getString(R.string.tag_create_project));
        return true;
    }

    public static boolean onOpenClick(MainActivity activity, MenuItem item) {
        OpenDialogFragment dialog = new OpenDialogFragment();
        Bundle args = new Bundle();
        // The project list is placed in the bundle as a Serializable, so its runtime type must
        // implement Serializable or this cast fails.
        args.putSerializable(activity.getString(R.string.bundle_project), (Serializable) MainActivity.projectHolder.getProjects());
        dialog.setArguments(args);
        dialog.showDialog(null, activity.getSupportFragmentManager(), activity.getString(R.string.tag_open));
        return true;
    }

    public static boolean onImportClick(MainActivity activity, MenuItem item) {
        ImportDialogFragment dialog = new ImportDialogFragment();
        dialog.showDialog(null, activity.getSupportFragmentManager(), activity.getString(R.string.tag_import));
        return true;
    }

    public static boolean onAddonClick(MainActivity activity, MenuItem item) {
        showAddons(activity);
        return true;
    }

    /**
     * Returns false and shows no dialog when no session manager exists. Otherwise it packs the
     * current project's main class, its classes and the argument lists for keys 0, 1 and 2 into
     * the dialog's arguments. Each list is cast to ArrayList, so getArguments must return that
     * type.
     */
    public static boolean onRunConfigurationClick(MainActivity activity, MenuItem item) {
        if (ProjectSession.getManager() == null) {
            return false;
        }
        RunConfigurationDialogFragment dialog = new RunConfigurationDialogFragment();
        Bundle args = new Bundle();
        args.putString(activity.getString(R.string.bundle_main), MainActivity.projectHolder.getCurrentProject().getProperties().getMainClass());
        args.putSerializable(activity.getString(R.string.bundle_project), MainActivity.projectHolder.getCurrentProject().getProperties().getClasses());
        args.putStringArrayList(activity.getString(R.string.bundle_args), (ArrayList<String>) MainActivity.projectHolder.getCurrentProject().getProperties().getArguments((byte) 0));
        args.putStringArrayList(activity.getString(R.string.bundle_args1), (ArrayList<String>) MainActivity.projectHolder.getCurrentProject().getProperties().getArguments((byte) 1));
        args.putStringArrayList(activity.getString(R.string.bundle_args2), (ArrayList<String>) MainActivity.projectHolder.getCurrentProject().getProperties().getArguments((byte) 2));
        dialog.setArguments(args);
        dialog.showDialog(null, activity.getSupportFragmentManager(), activity.getString(R.string.tag_configuration));
        return true;
    }

    public static boolean onModuleClick(MainActivity activity, MenuItem item) {
        ModuleDialogFragment dialog = new ModuleDialogFragment();
        dialog.showDialog(null, activity.getSupportFragmentManager(), activity.getString(R.string.tag_configuration));
        return true;
    }

    /**
     * Starts project exploration with a loader that shares the activity's run flag, plus a build
     * handler. Any exception while starting is swallowed, and the click is still reported as
     * handled.
     */
    public static boolean onRebuildClick(MainActivity activity, AtomicBoolean run, MenuItem item) {
        try {
            ExploreCoordinator.startExplore(new ProjectLoader(activity, run, null), new ProjectBuildHandler(), MainActivity.class);
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * Reformat is enabled only when a formatter exists, the activity allows reformatting, and the
     * open file is editable. The method declares Exception and is called through
     * SafeRunner.runSafely.
     */
    private void updateReformatState(MainActivity activity, boolean isTextValid) throws Exception {
        reformatItem.setEnabled(CodeFormatter.current() != null && activity.reformat && isTextValid);
    }

    /**
     * Sets enablement in layers. Run, stop, jshell, addon, undo/redo and reformat are set first,
     * then the project block below overrides run, reformat and the project items. Example: with
     * the JDK preference false and MainActivity.busy false, runItem is first enabled, then
     * disabled again by the outer else branch.
     */
    private void updateMenuState(final MainActivity activity, String path) {
        final SharedPreferences preference = Prefs.getPreferences();

        runItem.setEnabled(!MainActivity.busy);
        if (activity.mService == null) {
            stopItem.setEnabled(false);
        } else {
            // The process list is locked while its size is read; stopProcess locks the same list
            // before reading or copying it.
            synchronized (activity.mService.getProcesses()) {
                stopItem.setEnabled(activity.mService.getProcesses().size() != 0);
            }
        }
        runJshellItem.setEnabled(AddonManager.isAddonActive(5));
        if (preference.getBoolean(activity.getString(R.string.pref_jdk_installed), false)) {
            addonItem.setEnabled(true);
        } else {
            addonItem.setEnabled(false);
        }

        // A null path, as passed by refreshMenu, counts as editable; for any other path
        // CodeEditorFragment decides per file.
        final boolean isTextValid = path == null || CodeEditorFragment.isEditable(path);
        // When no UndoRedo is current, undo and redo keep whatever state they had;
        // updateUndoRedoState disables them in that case instead.
        if (MainActivity.undoRedoRegistry.getCurrent() != null) {
            undoItem.setEnabled(isTextValid && MainActivity.undoRedoRegistry.getCurrent().canUndo());
            redoItem.setEnabled(isTextValid && MainActivity.undoRedoRegistry.getCurrent().canRedo());
        }
        // Runs through SafeRunner because updateReformatState declares a checked Exception.
        SafeRunner.runSafely(() -> updateReformatState(activity, isTextValid));
        try {
            // Project actions need all of these: the JDK preference set, a ready ProjectBuilder, a
            // project holder, and no exploration in progress.
            if (preference.getBoolean(activity.getString(R.string.pref_jdk_installed), false) && ProjectBuilder.requireInstance().isReady()
                    && MainActivity.projectHolder != null && !ExploreCoordinator.isExploring()) {
                newProjectItem.setEnabled(true);
                openItem.setEnabled(true);
                importItem.setEnabled(true);
                Project project = MainActivity.projectHolder.getCurrentProject();
                if (MainActivity.projectHolder != null && project != null) {
                    // Run is allowed for a Maven project with Maven enabled, or for any project
                    // whose main class is non-empty. Example: a non-Maven project whose main class
                    // is "" leaves run disabled.
                    runItem.setEnabled((project instanceof MavenProject && ((MavenProject) project).isMavenEnabled()) || !project.getProperties().getMainClass().isEmpty());
                    runConfigurationItem.setEnabled(true);
                    moduleItem.setEnabled(true);
                    rebuildItem.setEnabled(true);
                } else {
                    runItem.setEnabled(false);
                    runConfigurationItem.setEnabled(false);
                    moduleItem.setEnabled(false);
                    rebuildItem.setEnabled(false);
                    reformatItem.setEnabled(false);
                }
            } else {
                runItem.setEnabled(false);
                newProjectItem.setEnabled(false);
                openItem.setEnabled(false);
                importItem.setEnabled(false);
                runConfigurationItem.setEnabled(false);
                moduleItem.setEnabled(false);
                rebuildItem.setEnabled(false);
                reformatItem.setEnabled(false);
            }
        } catch (InstantiationException e) {
            runItem.setEnabled(false);
            newProjectItem.setEnabled(false);
            openItem.setEnabled(false);
            importItem.setEnabled(false);
            runConfigurationItem.setEnabled(false);
            moduleItem.setEnabled(false);
            rebuildItem.setEnabled(false);
            reformatItem.setEnabled(false);
        }
    }

    /**
     * Shows an ad first unless ads are disabled app-wide, then opens the addon dialog.
     */
    public static void showAddons(MainActivity activity) {
        if (!Application.adsDisabled) {
            activity.showAd();
        }
        AddonDialogFragment dialog = new AddonDialogFragment();
        dialog.showDialog(null, activity.getSupportFragmentManager(), activity.getString(R.string.tag_addons));
    }

    /**
     * The shared run flag makes this a one-shot. A second click while run is true returns false
     * without launching, and nothing in this class clears the flag. The jshell flag is sent to
     * OutputActivity as an intent extra, and so is the Maven-enabled state for Maven projects.
     */
    public static boolean startRun(MainActivity currentActivity, MenuItem item) {
        if (currentActivity.run.get()) {
            return false;
        }

        currentActivity.closeKeyboard(currentActivity.getCurrentFocus());
        currentActivity.run.set(true);
        Intent intent = new Intent(currentActivity, OutputActivity.class);
        intent.putExtra(currentActivity.getString(R.string.bundle_extra),
                currentActivity.jshell);
        if (MainActivity.projectHolder.getCurrentProject() != null && MainActivity.projectHolder.getCurrentProject() instanceof MavenProject) {

            intent.putExtra(BaseActivity.appContext.getString(R.string.misc_maven),
                    ((MavenProject) MainActivity.projectHolder.getCurrentProject()).isMavenEnabled());
        }
        OutputActivity.launchOutput(currentActivity, intent);
        return true;
    }

    /**
     * With exactly one process, that process is destroyed directly, the menu is refreshed and
     * false is returned. With zero or several processes, a dialog receives every process title,
     * and with zero the list is empty. Any RuntimeException thrown along the way is swallowed.
     */
    private boolean stopProcess(MainActivity activity, MenuItem item) {
        try {
            List<ProcessEntry> entries = activity.mService.getProcesses();
            synchronized (entries) {
                if (entries.size() == 1) {
                    ProcessService.destroyProcess(entries.get(0).getProcess());
                    refreshMenu(activity);
                    return false;
                }
            }
            StopThreadDialogFragment dialog = new StopThreadDialogFragment();
            Bundle bundle = new Bundle();
            ArrayList<String> entryTitles = new ArrayList<>();
            // The list is locked again to copy the titles, so it may have changed since the size
            // check above.
            synchronized (activity.mService.getProcesses()) {
                for (ProcessEntry entry : activity.mService.getProcesses()) {
                    entryTitles.add(entry.getTitle());
                }
            }
            bundle.putSerializable(activity.getString(R.string.bundle_list), entryTitles);
            dialog.setArguments(bundle);
            dialog.showDialog(null, activity.getSupportFragmentManager(), activity.getString(R.string.tag_stop_thread));
        } catch (RuntimeException e) {
        }
        return true;
    }

    /**
     * Clamps the old caret to the new text length. For example, a caret at 120 after formatting to
     * 100 characters lands at 100. It then records a REPLACE spanning 0 to newText.length and
     * chains a REPLACE carrying the original text over 0 to originalText.length.
     */
    public static void applyTextChange(CustomEditText editText, int selectionStart, CharSequence originalText, String newText) {
        editText.setSelection(Math.min(editText.length(), selectionStart));
        editText.undoRedo.recordEdit(originalText, 0, newText.length(), UndoRedo.Operation.REPLACE);
        editText.undoRedo.chainEdit(newText, 0, originalText.length(), UndoRedo.Operation.REPLACE);
    }

    /**
     * Reads the undo and redo items from the given menu rather than from the cached fields. Unlike
     * updateMenuState, it disables both items when the file isn't editable or no UndoRedo is
     * current.
     */
    public void updateUndoRedoState(Menu menu, String path) {
        boolean isTextValid = path == null || CodeEditorFragment.isEditable(path);
        MenuItem undoItem = menu.findItem(R.id.btUndo);
        MenuItem redoItem = menu.findItem(R.id.btRedo);
        DebugLog.logInfo("OPTIONS", "U");
        undoItem.setEnabled(isTextValid && MainActivity.undoRedoRegistry.getCurrent() != null && MainActivity.undoRedoRegistry.getCurrent().canUndo());
        redoItem.setEnabled(isTextValid && MainActivity.undoRedoRegistry.getCurrent() != null && MainActivity.undoRedoRegistry.getCurrent().canRedo());
    }

    /**
     * Caches each item, installs tints and listeners, runs one refresh, and only then sets
     * menuReady. On the first call that refresh therefore just invalidates the options menu; on
     * later calls it updates item states directly.
     */
    public void bindMenu(final MainActivity activity, Menu menu, AtomicBoolean run) {
        searchItem = menu.findItem(R.id.menu_search);
        runJshellItem = menu.findItem(R.id.action_run_jshell);
        newProjectItem = menu.findItem(R.id.action_new_project);
        openItem = menu.findItem(R.id.action_open);
        importItem = menu.findItem(R.id.action_import);
        addonItem = menu.findItem(R.id.action_addon);
        runConfigurationItem = menu.findItem(R.id.action_run_configuration);
        moduleItem = menu.findItem(R.id.action_module);
        rebuildItem = menu.findItem(R.id.action_rebuild);
        reformatItem = menu.findItem(R.id.action_reformat);
        settingsItem = menu.findItem(R.id.action_settings);
        undoItem = menu.findItem(R.id.btUndo);
        redoItem = menu.findItem(R.id.btRedo);
        runItem = menu.findItem(R.id.btRun);
        stopItem = menu.findItem(R.id.btStop);

        configureMenuItems(activity, menu, run);
        refreshMenu(activity);
        this.menuReady = true;
    }

    public final void configureMenuItems(final MainActivity activity, final Menu menu, AtomicBoolean run) {
        // Tinting applies only in dark theme with an attached base context. Colors come from the
        // theme addon at index 0. If reading them fails, the app bootstrap is installed and the
        // lookup is retried against the activity's resources.
        if (activity.isAttachedBaseContext && DarkThemeCheck.isDarkThemeEnabled()) {
            int activated = 0;
            int disabled = 0;
            try {
                activated = BaseActivity.appContext.getResources().getColor(((ThemeAddon) AddonManager.getInstalledAddon(0)).getMaxVersion());
                disabled = BaseActivity.appContext.getResources().getColor(((ThemeAddon) AddonManager.getInstalledAddon(0)).getPriority());
            } catch (Exception e) {
                AppBootstrap.install(activity);
                try {
                    activated = activity.getResources().getColor(((ThemeAddon) AddonManager.getInstalledAddon(0)).getMaxVersion());
                    disabled = activity.getResources().getColor(((ThemeAddon) AddonManager.getInstalledAddon(0)).getPriority());
                } catch (Exception ignored) {
                }
            }
            // A zero color means both lookups failed, and the default icon tints are kept.
            // ColorStateList uses the first row that matches. Run gets the activated color for the
            // pressed, focused, hovered and enabled rows, and stop gets the second addon color in
            // those rows. Both use activity.disabled only when no enabled-state row matches.
            if (activated != 0) {
                androidx.core.graphics.drawable.DrawableCompat.setTintList(runItem.getIcon(),
                        new ColorStateList(
                                new int[][]{
                                        new int[]{android.R.attr.state_pressed},
                                        new int[]{android.R.attr.state_focused},
                                        new int[]{android.R.attr.state_hovered},
                                        new int[]{android.R.attr.state_enabled},
                                        new int[]{-android.R.attr.state_enabled},
                                },
                                new int[]{activated, activated, activated, activated, activity.disabled}));
                androidx.core.graphics.drawable.DrawableCompat.setTintList(stopItem.getIcon(),
                        new ColorStateList(
                                new int[][]{
                                        new int[]{android.R.attr.state_pressed},
                                        new int[]{android.R.attr.state_focused},
                                        new int[]{android.R.attr.state_hovered},
                                        new int[]{android.R.attr.state_enabled},
                                        new int[]{-android.R.attr.state_enabled},
                                },
                                new int[]{disabled, disabled, disabled, disabled, activity.disabled}));
            }
        }
        // Expanding sets searchExpanded and forces a rebuild, which the block at the end of this
        // method handles. Collapsing forces a rebuild and makes every item visible again.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                activity.invalidateOptionsMenu();
                for (int i = 0; i < menu.size(); i++) {
                    menu.getItem(i).setVisible(true);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                activity.searchExpanded = true;
                activity.invalidateOptionsMenu();
                return true;
            }
        });
        // Kept in a variable so the jshell item can delegate to the same startRun path as the run
        // item.
        MenuItem.OnMenuItemClickListener runListener = item -> startRun(activity, item);
        stopItem.setOnMenuItemClickListener(item -> stopProcess(activity, item));
        runJshellItem.setOnMenuItemClickListener(item -> runWithJshell(activity, runListener, item));
        newProjectItem.setOnMenuItemClickListener(item -> onNewProjectClick(activity, item));
        openItem.setOnMenuItemClickListener(item -> onOpenClick(activity, item));
        importItem.setOnMenuItemClickListener(item -> onImportClick(activity, item));
        addonItem.setOnMenuItemClickListener(item -> onAddonClick(activity, item));
        runConfigurationItem.setOnMenuItemClickListener(item -> onRunConfigurationClick(activity, item));
        moduleItem.setOnMenuItemClickListener(item -> onModuleClick(activity, item));
        rebuildItem.setOnMenuItemClickListener(item -> onRebuildClick(activity, run, item));
        reformatItem.setOnMenuItemClickListener(item -> onFormatClick(activity, item));
        settingsItem.setOnMenuItemClickListener(item -> onSettingsClick(activity, item));
        undoItem.setOnMenuItemClickListener(item -> onUndoClick(activity, item));
        redoItem.setOnMenuItemClickListener(item -> onRedoClick(activity, item));
        runItem.setOnMenuItemClickListener(runListener);
        // Other items are hidden while the search view expands, then shown again. searchExpanded is
        // cleared first so the next rebuild does not expand it again.
        if (activity.searchExpanded) {
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i) != searchItem) menu.getItem(i).setVisible(false);
            }
            activity.searchExpanded = false;
            searchItem.expandActionView();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i) != searchItem) menu.getItem(i).setVisible(true);
            }
        }
    }

    public final void refreshMenu(MainActivity activity) {
        refreshMenuWithText(activity, null);
    }

    /**
     * Before bindMenu has finished, this only asks for a menu rebuild. Afterwards it updates item
     * state immediately on the main thread, or through runOnUiThread when called from any other
     * thread.
     */
    public void refreshMenuWithText(final MainActivity activity, String path) {
        if (!this.menuReady) {
            activity.invalidateOptionsMenu();
            return;
        }
        Runnable update = () -> updateMenuState(activity, path);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            update.run();
        } else {
            activity.runOnUiThread(update);
        }
    }
}
