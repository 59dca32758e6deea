package com.zennotor.igneous.fragments.tools;

import app.binding.FragmentToolsMainBinding;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;

import com.zennotor.igneous.OutputActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.addons.AddonManager;
import com.zennotor.igneous.addons.cmd.CommandLineImpl;
import com.zennotor.igneous.fragments.tools.search.SearchFragment;
import com.zennotor.igneous.project.GradleProject;
import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.screen.main.MainActivity;

import app.gradle.GradleLauncher;
import app.menu.MainMenuController;

import classmodel.ProjectManager;
import classmodel.ProjectSession;

import settings.Prefs;

import launcher.CompilerLauncher;

import git.GitFragment;

import ui.gradle.GradleFragment;

import viewmodels.MessageViewModel;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Main page of the tools bottom sheet. This fragment renders quick-launch
 * buttons (Gradle, Search, Git, command line) and enables or disables them
 * based on installed components and the current project.
 */
public class ToolsFragment extends ToolFragment {
    /**
     * Enables git and its related buttons on the provided UI binding.
     */
    public static void enableGitButtons(FragmentToolsMainBinding toolsBinding) {
        // Enables the buttons unconditionally. Unlike Gradle, Git does not depend on an open
        // project.
        toolsBinding.git.setEnabled(true);
        toolsBinding.iconGit.setEnabled(true);
        toolsBinding.labelGit.setEnabled(true);
    }

    /**
     * Called once gradle is ready; updates the gradle buttons on the UI thread.
     */
    public static void postUpdateGradleButtons(FragmentToolsMainBinding toolsBinding) {
        // Posting through a view runs the update on the UI thread, because the ready callback may
        // fire on another thread.
        toolsBinding.gradle.post(() -> {
            updateGradleButtons(toolsBinding);
        });
    }

    /**
     * Enables the gradle buttons when a project is open.
     */
    public static void updateGradleButtons(FragmentToolsMainBinding toolsBinding) {
        // Uses the same monitor as the Gradle registration in onCreateView and applyProjectState,
        // so these enable and disable updates never interleave.
        synchronized (GradleLauncher.class) {
            boolean projectButtonsEnabled;
            // Enables Gradle only for an open Gradle project with an internal project, matching
            // bindProject.
            if (ProjectSession.getProject() instanceof GradleProject && ((GradleProject) ProjectSession.getProject()).getInternalProject() != null) {
                projectButtonsEnabled = true;
            } else {
                projectButtonsEnabled = false;
            }
            toolsBinding.gradle.setEnabled(projectButtonsEnabled);
            toolsBinding.iconGradle.setEnabled(projectButtonsEnabled);
            toolsBinding.labelGradle.setEnabled(projectButtonsEnabled);
        }
    }

    public static void postEnableGitButtons(FragmentToolsMainBinding toolsBinding) {
        // Posted for the same reason as the Gradle update: the Git callback may arrive off the UI
        // thread.
        toolsBinding.git.post(() -> {
            enableGitButtons(toolsBinding);
        });
    }

    /**
     * Covers only the search button group. The Gradle and Git buttons are toggled elsewhere.
     */
    public static void setButtonsEnabled(FragmentToolsMainBinding toolsBinding, boolean enabled) {
        toolsBinding.search.setEnabled(enabled);
        toolsBinding.iconSearch.setEnabled(enabled);
        toolsBinding.labelSearch.setEnabled(enabled);
    }

    /**
     * Listener notified about state changes of the command line addon.
     */
    public com.zennotor.igneous.addons.AddonManager.AddonListener commandListener;
    public boolean commandReady;
    private void onOutputClick(View v) {
        // commandReady is true either from the installed preference in onCreateView or after
        // onCommandInstalled. Until then, a click only prompts setup.
        if (commandReady) {
            OutputActivity.launchOutput(requireActivity(), new Intent(requireActivity(), OutputActivity.class).putExtra(getString(R.string.bundle_cmd), true));
        } else MainMenuController.showAddons((MainActivity) requireActivity());
    }

    private void onCommandStateChanged(FragmentToolsMainBinding binding, int state) {
        // Only the exact state value 6 acts, and every other notification is ignored. The work is
        // posted so the views change on the UI thread.
        if (state == 6) {binding.cmd.post(()-> {onCommandInstalled(binding);});}
    }

    private void onCommandInstalled(FragmentToolsMainBinding binding){
        // If either check fails, commandReady stays false and the paid icon stays visible.
        if (!isDetached() && isAdded()) {
            CommandLineImpl.initialize(requireContext());
            commandReady = true;
            binding.iconCmd.setEnabled(true);
            binding.labelCmd.setEnabled(true);
            binding.iconCmdPaid.setVisibility(View.GONE);
        }
    }

    private void openGitPage(MessageViewModel model, View view) {
        GitFragment gitFragment = new GitFragment();
        getParentFragmentManager().beginTransaction().hide(this).add(R.id.fragmentContainer, gitFragment).addToBackStack(gitFragment.getFragmentClassName()).commit();
        // Stack.push returns its argument, so the page pushed is the page made current. The top of
        // backStack and currentPage stay equal.
        PageManager.setCurrentPage(backStack.push(gitFragment.getPage()));
        // Publishing the title lets the sheet controller's observer update the label, the back
        // button and the sheet height.
        model.getMessage().setValue(gitFragment.getTitle());
    }

    private void openSearchPage(MessageViewModel model, View view) {
        SearchFragment searchFragment = new SearchFragment();
        getParentFragmentManager().beginTransaction().add(R.id.fragmentContainer, searchFragment).addToBackStack(searchFragment.getFragmentClassName()).commit();
        PageManager.setCurrentPage(backStack.push(searchFragment.getPage()));
        model.getMessage().setValue(searchFragment.getTitle());
    }

    /**
     * Opens the Gradle page.
     */
    private void openGradlePage(MessageViewModel model, View view) {
        // gradle menu
        GradleFragment gradleFragment = new GradleFragment();
        getParentFragmentManager().beginTransaction().hide(this).add(R.id.fragmentContainer, gradleFragment).addToBackStack(gradleFragment.getFragmentClassName()).commit();
        PageManager.setCurrentPage(backStack.push(gradleFragment.getPage()));
        model.getMessage().setValue(gradleFragment.getTitle());
    }


    /**
     * Entry point for creating the Tools fragment view. This method constructs
     * the FragmentToolsMainBinding, wires click listeners and registers the
     * callbacks that enable the buttons once their components are ready.
     *
     * @param inflater layout inflater from Android
     * @param container parent view provided by the fragment framework
     * @param savedInstanceState restored saved state bundle or null
     * @return root view of the inflated layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                      Bundle savedInstanceState) {
        FragmentToolsMainBinding toolsBinding = FragmentToolsMainBinding.inflate(inflater, container, false);
        MessageViewModel messageViewModel = new ViewModelProvider(this.requireActivity()).get(MessageViewModel.class);

        // click listener
        toolsBinding.git.setOnClickListener(v -> openGitPage(messageViewModel, v));
        synchronized (CompilerLauncher.class) {
            if (!Prefs.getPreferences().getBoolean(getString(R.string.pref_git_installed), false)) {
                // The buttons start disabled only when Git is not yet installed, and this callback
                // re-enables them. The callback is cleared again when the fragment is torn down.
                CompilerLauncher.setCallback(() -> {
                    postEnableGitButtons(toolsBinding);
                });
                toolsBinding.git.setEnabled(false);
                toolsBinding.iconGit.setEnabled(false);
                toolsBinding.labelGit.setEnabled(false);
            }
        }
        synchronized (AddonManager.class) {
            if (!Prefs.getPreferences().getBoolean(getString(R.string.pref_cmd_installed), false)) {
                // Kept in a field so teardown can remove the same listener instance.
                commandListener =  state -> onCommandStateChanged(toolsBinding,state);
                com.zennotor.igneous.addons.AddonManager.addListener(commandListener);
                commandReady = false;
                toolsBinding.iconCmd.setEnabled(false);
                toolsBinding.labelCmd.setEnabled(false);
                toolsBinding.iconCmdPaid.setVisibility(View.VISIBLE);
            } else {
                // Already installed, so the command line is ready at once and no listener is
                // registered.
                commandReady = true;
                com.zennotor.igneous.addons.cmd.CommandLineImpl.initialize(requireContext());
            }
        }

        // sets the project specific buttons enabled state
        ProjectManager.setProjectObserver(projectObj -> {
            // The observer may be called on the main thread, so the binding work is moved off it.
            bindProjectOffMainThread(toolsBinding, messageViewModel, projectObj);
        });
        // Sets the initial state before the observer fires. Gradle can also be disabled below when
        // it is not installed.
        if (ProjectSession.getProject() == null){
            setButtonsEnabled(toolsBinding,false);
            toolsBinding.gradle.setEnabled(false);
            toolsBinding.iconGradle.setEnabled(false);
            toolsBinding.labelGradle.setEnabled(false);
        }
        // The preference check and the ready-callback registration share one monitor with
        // updateGradleButtons. The callback re-enables Gradle only if a project is open when it
        // fires.
        synchronized (GradleLauncher.class) {
            if (!Prefs.getPreferences().getBoolean(getString(R.string.pref_gradle_installed), false)) {
                // register ready call back
                GradleLauncher.setReadyCallback(() -> {
                    postUpdateGradleButtons(toolsBinding);
                });
                toolsBinding.gradle.setEnabled(false);
                toolsBinding.iconGradle.setEnabled(false);
                toolsBinding.labelGradle.setEnabled(false);
            }
        }
        // click listener
        toolsBinding.search.setOnClickListener(v -> openSearchPage(messageViewModel, v));
        toolsBinding.cmd.setOnClickListener(this::onOutputClick);
        return toolsBinding.getRoot();
    }

    private void runBindProjectAsync(FragmentToolsMainBinding binding, Project project,MessageViewModel vm){
        bindProject(binding, project,vm);
    }

    private void bindProjectOffMainThread(FragmentToolsMainBinding binding,MessageViewModel vm, Project project){
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the main thread the binding runs on a new thread. bindProject posts every
            // enabled-state change back to the views.
            new Thread(()->runBindProjectAsync(binding,project,vm)).start();
        } else {
            bindProject(binding, project,vm);
        }
    }

    public final void bindProject(FragmentToolsMainBinding binding, Project project,MessageViewModel vm){
            boolean projectFound = project!=null;
            binding.search.post(()->setButtonsEnabled(binding,projectFound));
            // Captured by a posted lambda, so it must be effectively final. The holder allows the
            // value to be decided after creation.
            AtomicBoolean gradleEnabled = new AtomicBoolean(true);
            if (projectFound) {
                // Gradle is available only for a GradleProject whose internal project is non-null.
                // In every other case the buttons end up disabled.
                if (project instanceof GradleProject && ((GradleProject)project).getInternalProject()!=null) {
                    binding.gradle.setOnClickListener(v -> openGradlePage(vm, v));
                }else gradleEnabled.set(false);
            } else gradleEnabled.set(false);
            binding.gradle.post(()->applyProjectState(gradleEnabled,binding));
    }

    /**
     * Apply computed enabled states to the gradle buttons and leave the gradle
     * page if gradle is no longer available.
     *
     * @param gradleEnabled atomic boolean reflecting gradle enabled state
     * @param binding binding that contains the button views to update
     */
    private void applyProjectState(AtomicBoolean gradleEnabled, FragmentToolsMainBinding binding) {
        synchronized (GradleLauncher.class) {
            // If Gradle became unavailable while the Gradle page sits directly above MAIN, return
            // to MAIN. For example, [MAIN, GRADLE, GRADLE_MODULE] is popped twice to [MAIN].
            if (!gradleEnabled.get() && backStack.size() > 1 && backStack.get(1) == PageManager.Page.GRADLE && getActivity() != null) {
                MainActivity activity = (MainActivity) getActivity();
                // This loop ends only because each popPage call removes one entry.
                while (backStack.size() > 1) {
                    activity.toolsManager.popPage();
                }
            }
            binding.gradle.setEnabled(gradleEnabled.get());
            binding.iconGradle.setEnabled(gradleEnabled.get());
            binding.labelGradle.setEnabled(gradleEnabled.get());
        }
    }



    /**
         * Clears the project observer, the git and gradle ready callbacks and
         * the command line addon listener.
         */
        @Override
        public void onDestroy() {
            // The static hooks would otherwise keep this fragment's binding reachable and go on
            // updating views that are gone.
            super.onDestroy();
            ProjectManager.setProjectObserver(null);
            CompilerLauncher.setCallback(null);
            GradleLauncher.setReadyCallback(null);
            com.zennotor.igneous.addons.AddonManager.removeListener(commandListener);
        }

        /**
         * Returns the Page enum constant describing the main tools page.
         *
         * @return PageManager.Page.MAIN
         */
        @Override
        public PageManager.Page getPage() {
            return PageManager.Page.MAIN;
        }
    }
