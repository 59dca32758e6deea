/*
 * Gradle tools page with two actions. Tapping tasks opens the current project's module list when
 * the Gradle addon is installed, or the addons screen otherwise. The installed state comes from
 * Prefs when the view is created and can be switched on later by an AddonManager listener.
 * Clearing the cache asks for confirmation, shows a progress dialog and deletes the Gradle
 * directories on a new thread. It then posts a snackbar on the main thread saying whether both
 * directories are gone.
 */
package ui.gradle;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import app.binding.FragmentToolsGradleBinding;
import app.gradle.GradleLauncher;
import app.io.FileUtils;
import app.io.LocalizedStrings;
import com.google.android.material.snackbar.Snackbar;
import app.ui.SnackbarHelper;

import classmodel.ProjectSession;

import com.zennotor.igneous.R;
import com.zennotor.igneous.addons.AddonManager;
import com.zennotor.igneous.fragments.dialog.ProgressDialogFragment;
import com.zennotor.igneous.fragments.tools.PageManager;
import com.zennotor.igneous.fragments.tools.ToolFragment;
import com.zennotor.igneous.project.GradleProject;
import com.zennotor.igneous.screen.main.MainActivity;
import com.zennotor.igneous.screen.main.dialog.DialogListenerImpl;

import java.io.Serializable;

import viewmodels.MessageViewModel;

import core.ListenerRegistry;
import settings.Prefs;

import app.menu.MainMenuController;

public class GradleFragment extends ToolFragment {

    /**
     * Set in onCreateView from Prefs and set true by enableInstallButtons; it decides what a tasks
     * tap does.
     */
    public boolean gradleInstalled;
    /**
     * Registered only when the addon is not yet installed; removed in onDestroy.
     */
    public AddonManager.AddonListener addonListener;

    public GradleFragment() {
    }

    private void onGradleItemClicked(MessageViewModel vm, View view) {
        if (gradleInstalled) {
            GradleProject project = (GradleProject) ProjectSession.getProject();
            if (project == null) {
                return;
            }
            var fragment = new GradleModuleFragment();
            Bundle args = new Bundle();
            // Only the modules list and project name are passed. GradleModulesFragment reads the
            // name as currentModuleName and finds no module under bundle_args1.
            args.putSerializable(getString(R.string.bundle_args), (Serializable) project.getInternalProject().modules);
            args.putString(getString(R.string.bundle_args2), project.getName());
            fragment.setArguments(args);
            getParentFragmentManager().beginTransaction().
                    remove(this).
                    add(R.id.fragmentContainer, fragment).
                    addToBackStack(fragment.getFragmentClassName()).
                    commit();
            PageManager.setCurrentPage(backStack.push(fragment.getPage()));
            vm.getMessage().setValue(fragment.getTitle());
        } else {
            var activity = (MainActivity) requireActivity();
            MainMenuController.showAddons(activity);
        }
    }

    private void showCacheResult(String cacheDir) {
        try {
            if (!isDetached()) {
                // Success means both the shared Gradle directory and the project's .gradle are
                // gone. A null cacheDir, when no project was open, counts as gone.
                if (!FileUtils.fileOf(GradleLauncher.gradleDir).exists() && (cacheDir == null || !FileUtils.fileOf(cacheDir).exists())) {
                    SnackbarHelper.postSnackbar("Cache cleared", Snackbar.LENGTH_LONG);
                } else {
                    SnackbarHelper.postSnackbar("Clear cache failed", Snackbar.LENGTH_LONG);
                }
            }
        } catch (Exception e) {
        }
    }

    private void deleteCacheAsync(DialogListenerImpl.EventRunnable eventRunnable) {
        String cacheDir = null;
        try {
            FileUtils.deleteDirectory(GradleLauncher.gradleDir);
            if (ProjectSession.getProject() != null) {
                // The path is the project path joined to .gradle with LocalizedStrings.backslash.
                // cacheDir stays null when no project is open or the first delete throws.
                cacheDir = ProjectSession.getProject().getPath() + LocalizedStrings.backslash + ".gradle";
                FileUtils.deleteDirectory(cacheDir);
            }
        } catch (Exception e) {
        } finally {
            // Placed in finally so the progress dialog's runnable is marked done even when a
            // delete throws.
            eventRunnable.markFinished();
            if (!isDetached()) {
                String finalCacheDir = cacheDir;
                // This code runs off the main thread, so the snackbar is posted to the main
                // looper. The result is judged from the file system, not from whether a delete
                // threw.
                new Handler(Looper.getMainLooper()).post(() -> showCacheResult(finalCacheDir));
            }
        }
    }

    private void confirmClearCache(DialogInterface dialog, int which) {
        var eventRunnable = new DialogListenerImpl.EventRunnable();
        ProgressDialogFragment.showProgress(requireContext(), getChildFragmentManager(), ListenerRegistry.register(eventRunnable),
                R.string.dialog_title_deleting_clear_cache, null, 1);
        new Thread(() -> deleteCacheAsync(eventRunnable)).start();
    }

    private void showClearCacheDialog(View view) {
        new AlertDialog.Builder(requireActivity())
                .setTitle("Clear Gradle Cache")
                .setMessage("Are you sure you want to delete Gradle cache and downloaded dependencies?")
                .setPositiveButton("Clear", (dialog, which) ->
                        confirmClearCache(dialog, which)
                ).setNegativeButton(getString(R.string.dialog_button_cancel), null)
                .show();
    }

    private void enableInstallButtons(FragmentToolsGradleBinding binding) {
        // Runs later through a post, when the fragment may already be gone from its activity.
        if (isDetached() || !isAdded()) {
            return;
        }
        gradleInstalled = true;
        binding.iconTask.setEnabled(true);
        binding.labelTask.setEnabled(true);
        binding.iconGradlePaid.setVisibility(View.GONE);
    }

    private void onAddonStatusChanged(FragmentToolsGradleBinding binding, int addonId) {
        // Only addon id 7 enables the task controls; other ids are ignored.
        if (addonId == 7) {
            binding.tasks.post(
                    () -> enableInstallButtons(binding)
            );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentToolsGradleBinding binding = FragmentToolsGradleBinding.inflate(inflater, container, false);
        var vm = new ViewModelProvider(
                requireActivity()
        ).get(MessageViewModel.class);
        binding.tasks.setOnClickListener((v) -> onGradleItemClicked(vm, v));
        binding.clearCache.setOnClickListener((v) -> showClearCacheDialog(v));
        // The class lock makes the Prefs check and the listener registration one step across
        // fragment instances.
        synchronized (GradleFragment.class) {
            if (!Prefs.getInstance().getBoolean(getString(
                    R.string.pref_gradle_installed_addon), false)) {
                // The listener captures this view's binding, so it updates these controls when the
                // addon arrives.
                addonListener = (id) -> onAddonStatusChanged(binding, id);
                AddonManager.addListener(addonListener);
                gradleInstalled = false;
                binding.iconTask.setEnabled(false);
                binding.labelTask.setEnabled(false);
                binding.iconGradlePaid.setVisibility(View.VISIBLE);
            } else {
                gradleInstalled = true;
            }
        }
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the listener registered in onCreateView, so addon changes no longer reach this
        // fragment.
        AddonManager.removeListener(addonListener);
    }

    @Override
    public PageManager.Page getPage() {
        return PageManager.Page.GRADLE;
    }
}
