package com.zennotor.igneous.fragments.tools;

import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import java.util.concurrent.atomic.AtomicBoolean;

import app.io.LocalizedStrings;
import app.io.SafeRunner;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.zennotor.igneous.R;
import com.zennotor.igneous.fragments.dialog.BaseDownloadDialogFragment;
import com.zennotor.igneous.fragments.dialog.ConfirmDialogFragment;
import com.zennotor.igneous.project.ProjectScanner;
import com.zennotor.igneous.screen.main.MainActivity;
import com.zennotor.igneous.screen.main.ViewCache;

import app.ui.MessageDialogs;

import support.GitCloner;

import viewmodels.MessageViewModel;
import viewmodels.SettingsViewModel;
import viewmodels.StatusViewModel;

/**
 * Controller that coordinates the bottom sheet behavior of the Tools section.
 *
 * <p>Responsibilities include:
 * <ul>
 *     <li>Positioning the bottom sheet layout</li>
 *     <li>Managing the back button and back stack navigation</li>
 *     <li>Observing ViewModel data for the clone inputs and the title label</li>
 *     <li>Hosting the project clone button when the Clone page is shown</li>
 * </ul>
 */
public class ToolsSheetController {

    public final BottomSheetBehavior<LinearLayout> behavior; // touch coordinator (Sheet Behavior)
    public final LinearLayout bottomSheetLayout; // coordinator container for the sheet layout
    public final View backButton; // back buttons in the top bar
    public final ViewCache hostLayout;
    public final MainActivity activity;
    public final TextView label;
    private static final AtomicBoolean cloneRunning = new AtomicBoolean(false);

    /**
     * Create and initialize the sheet controller. This will also create the
     * tools main fragment if the controller is being constructed as part of a new
     * session.
     *
     * @param activity host MainActivity
     * @param layout ViewCache wrapping the sheet hierarchy
     * @param isNewSession true if controller is being created with a new session
     */
    public ToolsSheetController(MainActivity activity, ViewCache layout, boolean isNewSession) {
        this.hostLayout = layout;
        this.activity = activity;

        bottomSheetLayout = (LinearLayout) layout.getView(activity, R.id.bottom_sheet_layout);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bottomSheetLayout.getLayoutParams();
        View bottomNav = layout.getView(activity, R.id.nav_bottom);
        // The sheet sits above the bottom navigation. If that view has not been measured yet, the
        // height is 0 and there is no offset.
        int bottomGravityNavOffset = bottomNav.getMeasuredHeight();
        params.bottomMargin = bottomGravityNavOffset;
        behavior = BottomSheetBehavior.from(bottomSheetLayout);

        backButton = layout.getView(activity, R.id.back);
        label = (TextView) layout.getView(activity, R.id.label);
        backButton.setOnClickListener(this::onBackClicked);
        // Stays disabled until the first title message arrives.
        backButton.setEnabled(false);

        Button button = (Button) layout.getView(activity, R.id.button);

        // A new session pushes MAIN as the bottom of the shared backStack. Otherwise the existing
        // static stack and current page are reused.
        if (isNewSession) {
            ToolsFragment mainFragment = new ToolsFragment();
            activity.getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, mainFragment).commit();
            // The page listener is not registered yet, so this does not adjust the clone button.
            PageManager.setCurrentPage(ToolFragment.backStack.push(mainFragment.getPage()));
        }
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Remember whether the sheet was left collapsed.
                PageManager.setSheetCollapsed(newState == BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        new ViewModelProvider(activity).get(MessageViewModel.class).
                getMessage().observe(activity,t -> onProjectChanged(layout,activity,t));

        SettingsViewModel cloneModel = new ViewModelProvider(activity).get(SettingsViewModel.class);

        String dialogMessage = activity.getString(R.string.dialog_message_choose_location);

        // Each field's handler also reads the other field's current value, so the button reflects
        // both whichever one changes.
        cloneModel.getTitle().observe(activity, url -> updateCloneEnabledForUrl(button, cloneModel, dialogMessage, url));
        cloneModel.getSummary().observe(activity, dir -> updateCloneEnabledForDir(button, dialogMessage, cloneModel, dir));
        PageManager.setPageListener(p -> onPageChanged(button, cloneModel, dialogMessage, activity, p));
        if (!isNewSession) {
            // Re-setting the same page fires the listener registered just above, so the clone
            // button matches the restored page.
            PageManager.setCurrentPage(PageManager.getCurrentPage());
            if (!PageManager.isSheetCollapsed()) {
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }

    /**
     * Click handler for the sheet back button delegates to the popPage helper.
     *
     * @param v the back button view
     */
    private void onBackClicked(View v) {
        if (ToolFragment.backStack.size() > 1) {
            popPage();
        }
    }



    // utility function callbacks
    private void onProjectChanged(ViewCache layout,MainActivity activity, String projectTitle){
        // Enabled on every message, even a null title. The label keeps its old text when the title
        // is null.
        backButton.setEnabled(true);
        if (null!=projectTitle)label.setText(projectTitle);
        if (PageManager.getCurrentPage() == PageManager.Page.SEARCH) {
            // Only the Search page fills the parent. Every other page wraps its content.
            bottomSheetLayout.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
            ((RelativeLayout.LayoutParams) layout.getView(activity, R.id.fragmentContainer).getLayoutParams()).height = RelativeLayout.LayoutParams.MATCH_PARENT;
            bottomSheetLayout.forceLayout();
            bottomSheetLayout.requestLayout();
        } else {
            updateSheetHeight();
        }
    }

    /**
     * Utility to help update the clone button state based on both the url and path fields.
     * @param button The clone button
     * @param viewModel ViewModel
     * @param dialogMessage default message on directory field
     * @param url the current url
     */
    private void updateCloneEnabledForUrl(Button button, SettingsViewModel viewModel, String dialogMessage, String url) {
        button.setEnabled(isValidUrl(url) && isNewDirectory(viewModel.getSummary().getValue(), dialogMessage));
    }

    /**
     * Helper to enable/disable the clone button.
     * @param button The clone button
     * @param dialogMessage default message on directory field
     * @param viewModel ViewModel
     * @param dir The current directory text (from view model)
     */
    private void updateCloneEnabledForDir(Button button, String dialogMessage, SettingsViewModel viewModel, String dir) {
        button.setEnabled(isNewDirectory(dir, dialogMessage) && isValidUrl(viewModel.getTitle().getValue()));
    }

    public static void runClone(MainActivity activity, SettingsViewModel model) {
        StatusViewModel downloadModel = new ViewModelProvider(activity).get(StatusViewModel.class);
        BaseDownloadDialogFragment downloadDialogFragment = new BaseDownloadDialogFragment();
        try {
            Bundle downloadMessage = new Bundle();
            String url = model.getTitle().getValue();
            // Takes the text after the last '/'. "host/user/repo" gives "repo", a trailing '/'
            // gives "", and a URL with no '/' gives the whole string.
            String name = url.substring(url.lastIndexOf('/') + 1);
            downloadMessage.putString(activity.getString(R.string.bundle_title), "Cloning " + name);
            downloadDialogFragment.setArguments(downloadMessage);
            downloadDialogFragment.show(activity.getSupportFragmentManager(), "clone");
            url = model.getTitle().getValue();

            if (!url.startsWith("https://") && !url.startsWith("http://")) {
                url = "https://" + url;
            }
            // The destination always reaches cloneRepository starting with
            // LocalizedStrings.backslash; the src check and the project to open use that path too.
            String cloneDir = (model.getSummary().getValue().startsWith(LocalizedStrings.backslash) ? "" : LocalizedStrings.backslash) + model.getSummary().getValue();
            if (!model.getSummary().getValue().startsWith(LocalizedStrings.backslash)) {
                GitCloner.cloneRepository(url, LocalizedStrings.backslash+model.getSummary().getValue(), downloadModel, activity, model.getEnabled().getValue(), model.getBusy().getValue()
                        ,model.getDirty().getValue(),model.getError().getValue());
            } else {
                GitCloner.cloneRepository(url, model.getSummary().getValue(), downloadModel, activity, model.getEnabled().getValue(), model.getBusy().getValue()
                        ,model.getDirty().getValue(),model.getError().getValue());
            }
            downloadDialogFragment.dismiss();
            String message = "Cloned repository " + model.getTitle().getValue() + " to directory " + model.getSummary().getValue();
            if (ProjectScanner.hasBuildFile(cloneDir)) {
                ConfirmDialogFragment confirmFragment = new ConfirmDialogFragment();
                Bundle successBundle = new Bundle();
                successBundle.putString(activity.getString(R.string.bundle_title), "Clone Success");
                successBundle.putString(activity.getString(R.string.bundle_message), message + "\n\nWould you like to open project " + name + " now?");
                successBundle.putInt(activity.getString(R.string.bundle_code), 54);
                successBundle.putString(activity.getString(R.string.bundle_args), cloneDir);
                successBundle.putString(activity.getString(R.string.bundle_button_positive), "Open");
                confirmFragment.setArguments(successBundle);
                confirmFragment.show(activity.getSupportFragmentManager(), "open");
            } else {
                MessageDialogs.showSimpleMessage("Clone Success", message, activity.getSupportFragmentManager());
            }
        } catch (Throwable t) {
            try {
                SafeRunner.reportAndToast(t, false);
                MessageDialogs.showSimpleMessage("Clone Failed", t.getMessage(), activity.getSupportFragmentManager());
                downloadDialogFragment.dismiss();
            } finally {
                // The status model is reset even if showing the failure dialog throws.
                downloadModel.reset();
            }
            return;
        }
        downloadModel.reset();
    }

    /**
     * Launches the clone flow in a background thread by invoking runClone.
     *
     * @param activity MainActivity hosting the clone UI
     * @param clone SettingsViewModel containing the clone parameters
     * @param v the view that triggered the start
     */
    public static void startClone(MainActivity activity, SettingsViewModel clone, View v) {
        // Only one clone runs at a time; clicks while one is running are ignored.
        if (!cloneRunning.compareAndSet(false, true)) {
            return;
        }
        new Thread(() -> {
            try {
                    runClone(activity, clone);
            } finally {
                cloneRunning.set(false);
            }
        }).start();
    }

    /**
     * Adjusts UI when the selected page changes. The clone page shows the
     * clone button and hooks the on-click handler while other pages hide it.
     *
     * @param button the clone button view
     * @param cloneModel ViewModel for clone inputs
     * @param dialogMessage placeholder text used to validate the directory field
     * @param activity host MainActivity used to start clone operations
     * @param page the newly selected page
     */
    private void onPageChanged(Button button, SettingsViewModel cloneModel, String dialogMessage, MainActivity activity, PageManager.Page page) {
        if (page  == PageManager.Page.CLONE) {
            // Recomputed here because the inputs may have changed while another page was showing.
            button.setEnabled(isValidUrl(cloneModel.getTitle().getValue()) && isNewDirectory(cloneModel.getSummary().getValue(), dialogMessage));
            button.setOnClickListener(v -> startClone(activity, cloneModel, v));
            button.setText("Clone");
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    public final boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    public final boolean isNewDirectory(String summary, String dialogMessage) {
        // The placeholder prompt text does not count as a chosen directory.
        return isNotEmpty(summary) && !summary.equals(dialogMessage);
    }

    public final boolean isValidUrl(String url) {
        return isNotEmpty(url) && Patterns.WEB_URL.matcher(url).matches();
    }

 /**
     * Walks the tools back stack or collapses the expanded sheet if nothing
     * else can be popped. Returns true if it consumed the back navigation.
     *
     * @return true if the event was handled by the sheet controller
     */
   public boolean onBackPressed() {
        // When expanded above MAIN, back pops one page; when expanded at MAIN, it collapses the
        // sheet. In any other state it is not consumed.
        if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED && ToolFragment.backStack.size() > 1) {
            popPage();
            return true;
        } else if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return true;
        }
        return false;
    }

    /**
     * Pop the top page off the back stack, remove it from the fragment manager
     * and update UI state like toolbar title and fragment container height.
     */
    public void popPage() {
        // Checked before the pop. [MAIN, GIT, CLONE] has size 3, so back stays enabled and leaves
        // [MAIN, GIT]. Size 2 disables it, leaving [MAIN].
        backButton.setEnabled(ToolFragment.backStack.size() > 2);
        // Stack.pop throws EmptyStackException on an empty stack. Callers in this code check for a
        // size above 1 first.
        PageManager.Page latestPage = ToolFragment.backStack.pop();
        // 1: also pop the entry named after the page
        activity.getSupportFragmentManager().popBackStack(latestPage.cls, 1);
        // If MAIN itself was popped, the label and current page are left unchanged.
        if (!ToolFragment.backStack.isEmpty()) {
            PageManager.Page nextPage = ToolFragment.backStack.peek();
            label.setText(nextPage.title);
            PageManager.setCurrentPage(nextPage);

            // Search keeps the full height set for it. Other pages go back to wrapping their
            // content.
            if (ToolFragment.backStack.peek() != PageManager.Page.SEARCH) {
                updateSheetHeight();
            }
        }
    }

    public final void updateSheetHeight(){
        // Undoes the MATCH_PARENT heights set for Search on both the sheet and the fragment
        // container.
        bottomSheetLayout.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) hostLayout.getView(activity, R.id.fragmentContainer).getLayoutParams();
        params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        bottomSheetLayout.forceLayout();
        bottomSheetLayout.requestLayout();
    }

}
