/*
 * Lets the user pick a project from a workspace directory, or a single file path, and hands the
 * resulting location to the host's DialogListener. onCreateDialog builds the two spinners and the
 * location field. A chosen path comes back through onActivityResult; in project mode it is stored
 * as the workspace and a ProjectLoadListener is registered. While loading is set,
 * ExploreCoordinator notifications clear the list and disable the buttons, and ProjectLoadListener
 * later refills the list on the main thread. A click reported by the project adapter starts a
 * cycle of confirmation, background delete and refresh, routed back through onActivityResult with
 * request code 100.
 */
package com.zennotor.igneous.fragments.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.FragmentManager;

import app.io.FileUtils;
import app.io.LocalizedStrings;
import app.io.SafeRunner;

import com.zennotor.igneous.DirectoryNavigator;
import com.zennotor.igneous.R;
import com.zennotor.igneous.SpinnerItemAdapter;
import com.zennotor.igneous.listeners.DialogListener;
import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.project.ProjectProperties;
import com.zennotor.igneous.screen.main.MainActivity;
import com.zennotor.igneous.service.ErrorCheckService;
import com.zennotor.igneous.service.LocationErrorCheckService;

import dialogs.DialogOwner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.ui.MessageDialogs;

import core.AppDirs;
import core.ListenerRegistry;

import classmodel.ExploreCoordinator;
import classmodel.ProjectManager;
import classmodel.ProjectSession;
import classmodel.TaskRunner;

import validation.ValidationResult;

public class OpenDialogFragment extends DialogOwner {

    /**
     * Validates the location text. An empty result message means the text is acceptable, and only
     * then can the Open button be enabled.
     */
    public ErrorCheckService locationChecker;
    public TextView locationView;
    public SpinnerItemAdapter projectAdapter;

    /**
     * True when the source spinner is at position 1 (file). It decides whether Open returns the
     * raw path or a workspace-plus-project path.
     */
    public boolean fileSource;
    /**
     * Position last chosen in the project spinner; onOpenClicked reads the project name at this
     * index from projectAdapter.
     */
    public int selectedIndex;
    public View refreshButton;
    /**
     * Set just before a reload is awaited and cleared when ProjectLoadListener receives a map;
     * onDataChanged ignores notifications while it is false.
     */
    public boolean loading;

    /**
     * Kept so onDestroy can unregister the same instance from ExploreCoordinator.
     */
    public ExploreCoordinator.ClassListener busListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = DialogOwner.createDialogBuilder(getActivity());
        Project selected = ProjectSession.getProject();
        ViewGroup viewGroup = (ViewGroup) DialogOwner.inflateView(getActivity(), R.layout.dialog_open);
        // The caller supplies the project list as a serializable argument; populateProjects sorts
        // this list in place.
        final List<Project> projects = (List<Project>) getArguments().getSerializable(getString(R.string.bundle_project));
        locationView = viewGroup.findViewById(R.id.location);
        final TextView projectTitleView = viewGroup.findViewById(R.id.title_project);
        final TextView sourceTitleView = viewGroup.findViewById(R.id.title_source);
        final TextView locationInfoView = viewGroup.findViewById(R.id.location_info);
        final AppCompatSpinner projectSpinner = viewGroup.findViewById(R.id.spinner_project);

        projectAdapter = new SpinnerItemAdapter(getContext(), R.layout.spinner_dialog_item, true);
        // Preselects the session's current project, if its name is in the list.
        populateProjects(selected, projects);

        projectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        projectSpinner.setAdapter(projectAdapter);

        // Looks the clicked name up in the session manager's current project list rather than in
        // the argument list.
        this.projectAdapter.setClickListener(clicked ->  onProjectSelected(ProjectSession.getManager().getProjects(), clicked));

        final AppCompatSpinner spinner = viewGroup.findViewById(R.id.spinner);
        SpinnerItemAdapter spinnerAdapter = new SpinnerItemAdapter(getContext(), R.layout.spinner_dialog_item);
        spinnerAdapter.insertItem(new SpinnerItemAdapter.Item(0, getString(R.string.word_project), false), false);
        spinnerAdapter.insertItem(new SpinnerItemAdapter.Item(1, getString(R.string.word_file), false), false);
        spinnerAdapter.notifyDataSetChanged();

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 is the file item added above and position 0 restores project mode
                // with the workspace shown. In file mode Open is disabled until a path is picked.
                fileSource = position == 1;
                if (fileSource) {
                    projectTitleView.setVisibility(View.GONE);
                    projectSpinner.setVisibility(View.GONE);
                    sourceTitleView.setText(getString(R.string.dialog_title_source_path));
                    locationView.setText(getString(R.string.dialog_message_choose_path));
                    ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    projectTitleView.setVisibility(View.VISIBLE);
                    projectSpinner.setVisibility(View.VISIBLE);
                    sourceTitleView.setText(getString(R.string.dialog_title_root_directory));
                    // The stored workspace is shown without its first character; onOpenClicked
                    // puts the backslash constant back in front when building the final location.
                    locationView.setText(ProjectProperties.workspace.equals("") ? getString(R.string.dialog_message_choose_location) : ProjectProperties.workspace.substring(1));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinner.setAdapter(spinnerAdapter);

        builder.setView(viewGroup)
                .setPositiveButton(getString(R.string.dialog_button_open), (di, which) -> onOpenClicked(di, which))
                .setNegativeButton(getString(R.string.dialog_button_cancel), null);

        locationChecker = new LocationErrorCheckService();
        locationView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                ValidationResult valid = locationChecker.check(charSequence.toString());
                locationInfoView.setText(valid.getMessage());
                AlertDialog dlg = (AlertDialog) getDialog();
                // This only ever enables Open: the location must be valid, and either at least one
                // project is listed (and the dialog exists) or file mode is active. Disabling
                // happens in onDialogShown, the file-mode switch, disableConfirmButton and
                // updateViews.
                if (valid.getMessage().isEmpty() && (projectAdapter.getCount() > 0 && dlg != null || fileSource)) {
                    dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The same prompt doubles as the browse title, so it and the empty check are captured once
        // for the click handler.
        String title = getString(R.string.dialog_message_choose_location);
        boolean empty = ProjectProperties.workspace.equals("");
        locationView.setText(empty ? title : ProjectProperties.workspace.substring(1));
        locationView.setOnClickListener(view -> onLocationClicked(title, empty, view));

        refreshButton = viewGroup.findViewById(R.id.buttonRefresh);
        refreshButton.setOnClickListener((v) -> onRefreshClicked(v));

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(((dialog1) -> onDialogShown(dialog1)));
        // Registered here and removed in onDestroy; onDataChanged describes what it reacts to.
        busListener = (((listenerClass) -> onDataChanged(listenerClass)));
        ExploreCoordinator.addClassListener(busListener);
        return dialog;
    }

    /**
     * Opens the delete confirmation for the first project whose name equals the clicked text;
     * nothing happens if no name matches.
     */
    private void onProjectSelected(List<Project> projects, String clicked) {
        for (Project project : projects) {
            if (project.getName().equals(clicked)) {
                showDeleteConfirmation(project, requireContext(), getChildFragmentManager());
                break;
            }
        }
    }

    private void onOpenClicked(DialogInterface dialog, int i ) {
        String location = locationView.getText().toString();
        // In project mode the result is backslash + location + backslash + selected name; e.g.
        // location "work" with "demo" selected gives the constant, "work", the constant, "demo".
        // In file mode the text is returned unchanged.
        location = fileSource ? location : LocalizedStrings.backslash + location + LocalizedStrings.backslash + projectAdapter.getText(selectedIndex).toString();
        dialogListener.onDialogResult(this, location, fileSource);
    }

    private void onLocationClicked(String title, boolean empty, View view) {
        // The prompt without its last character serves as the browser's title.
        String prefix = title.substring(0, title.length() - 1);
        // Browsing starts at the app root when no workspace is stored, otherwise at the workspace.
        // It uses request code 0, and both trailing flags are true only in project mode. The
        // chosen path arrives in onActivityResult.
        DirectoryNavigator.browse(prefix,empty ? AppDirs.getRootDirectory().getAbsolutePath() : ProjectProperties.workspace, this, 0, !fileSource, !fileSource);
    }

    private void onRefreshClicked(View view) {
        // Without a project manager there is nothing to reload, so the click is ignored.
        ProjectManager projectManager = MainActivity.projectHolder;
        if (projectManager == null) {
            return;
        }
        // loading must be set before reload so onDataChanged clears the list and disables buttons
        // for the notifications it triggers. Each click registers another ProjectLoadListener.
        loading = true;
        projectManager.reload();
        ExploreCoordinator.addResultListener(new ProjectLoadListener());
    }

    /**
     * Open starts disabled every time the dialog shows, and clearing skipDialogWait lets
     * ProjectLoadListener apply results while it is visible.
     */
    public static void onDialogShown(final DialogInterface dialogInterface) {
        ExploreCoordinator.skipDialogWait = false;
        final Button defaultConfirmButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
        defaultConfirmButton.setEnabled(false);
    }

    /**
     * Disables refresh and Open until ProjectLoadListener.updateViews re-enables them; the adapter
     * is notified so the cleared list is displayed.
     */
    private void disableConfirmButton() {
        refreshButton.setEnabled(false);
        projectAdapter.notifyDataSetChanged();
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * Reacts only to ExploreCoordinator notifications during a load. The list is cleared at once,
     * while the button changes are posted to the main looper.
     */
    private void onDataChanged(final Class<?> type) {
        if (!type.equals(ExploreCoordinator.class) || !loading) {
            return;
        }
        projectAdapter.clearItems();
        final OpenDialogFragment dialogFragment = this;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> dialogFragment.disableConfirmButton());
    }

    public static int compareByName(Project one, Project other) {
        return one.getName().compareToIgnoreCase(other.getName());
    }

    /**
     * Sorts the given list in place by name, ignoring case, then adds one item per project with
     * ids 0 to n-1 in sorted order. The selection is the first name match, or -1 when selected is
     * null or absent; e.g. [beta, Alpha] with beta selected becomes [Alpha, beta] and position 1.
     */
    public final void populateProjects(final Project selected, final List<Project> projects) {
        Collections.sort(projects, (o1, o2) -> compareByName(o1, o2));
        int i = 0;
        int selectedPosition = -1;
        for (Project project : projects) {
            if (selectedPosition == -1 && selected != null && selected.getName().equals(project.getName())) {
                selectedPosition = i;
            }
            projectAdapter.insertItem(new SpinnerItemAdapter.Item(i++, project.getName(), false), false);
        }
        projectAdapter.setSelectedPosition(selectedPosition);
        projectAdapter.notifyDataSetChanged();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Intent action carries one of three things: the deleted project's path (request 100),
        // the delete-button text from the confirmation, or a browsed path.
        String path = data.getAction();
        // 100 is the request code of the delete task started below
        if (requestCode == 100) {
            MessageDialogs.showSimpleMessage(getString(resultCode == Activity.RESULT_OK ? R.string.dialog_title_deleted_project : R.string.dialog_title_delete_project_failed)
                    , getString(resultCode == Activity.RESULT_OK ? R.string.dialog_message_deleted_project : R.string.dialog_message_delete_project_failed), getChildFragmentManager());

            if (resultCode == Activity.RESULT_OK) {
                // The project name is the last path segment, e.g. "/a/b/demo" gives "demo".
                String name = path.substring(path.lastIndexOf('/') + 1);
                ProjectManager projectHolder = ProjectSession.getManager();
                if (projectHolder != null) {
                    projectHolder.removeProjectByName(name);
                    projectAdapter.clearItems();
                    // Rebuilds the list from the manager after the deleted name is removed.
                    populateProjects(ProjectSession.getProject(), projectHolder.getProjects());
                }

            }
            return;
        } else if (path != null && path.equals(getString(R.string.button_delete))) {
            String project = data.getStringExtra(getString(R.string.bundle_args));
            ProgressDialogFragment.showProgress(requireContext(), getChildFragmentManager(), ListenerRegistry.register(createDeleteAction(project)), R.string.dialog_title_deleting_project, project, 100);
            return;
        }
        // Any other result is treated as a chosen path. In project mode it becomes the workspace,
        // whatever setWorkspace returns is shown, and a reload result is awaited.
        if (!fileSource) {
            loading = true;
            path = ProjectProperties.setWorkspace(path);
            ExploreCoordinator.addResultListener(new ProjectLoadListener());
        }
        // Shown without its leading character, matching the workspace display in onCreateDialog.
        locationView.setText(path.substring(1));
    }

    /**
     * Wraps the delete as a serializable task so it can be registered and run by
     * ProgressDialogFragment.
     */
    public static ProgressDialogFragment.Runnable createDeleteAction(String project) {
        return () -> deleteProject(project);
    }

    /**
     * Returns the delete result. Any exception is reported and counts as failure, which
     * onActivityResult shows as the failed message.
     */
    public static boolean deleteProject(String project) {
        try {
            return FileUtils.deleteDirectory(project);
        } catch (Exception e) {
            SafeRunner.reportError(e);
            return false;
        }
    }

    /**
     * Builds the confirmation arguments: "%r" in the message becomes the project name, the confirm
     * value is the delete-button text that onActivityResult checks for, and the args value is the
     * path to delete.
     */
    public static void showDeleteConfirmation(final Project project, final Context context, FragmentManager fragmentManager) {
        ConfirmDialogFragment dfr = new ConfirmDialogFragment();
        Bundle b = new Bundle();
        b.putString(context.getString(R.string.bundle_title), context.getString(R.string.dialog_title_delete_project));
        b.putString(context.getString(R.string.bundle_message), context.getString(R.string.dialog_message_delete_project).replace("%r", project.getName()));
        b.putInt(context.getString(R.string.bundle_delay), 2000);
        b.putString(context.getString(R.string.bundle_button_positive), context.getString(R.string.button_delete));
        b.putString(context.getString(R.string.bundle_button_negative), context.getString(R.string.dialog_button_cancel));
        b.putString(context.getString(R.string.bundle_confirm), context.getString(R.string.button_delete));
        b.putString(context.getString(R.string.bundle_args), project.getPath());
        dfr.setArguments(b);
        dfr.show(fragmentManager, context.getString(R.string.tag_confirm));
    }

    /**
     * The host activity must implement DialogListener; otherwise attaching fails with a
     * ClassCastException naming the host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            dialogListener = (DialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()	+ getString(R.string.message_exception_dialog_listener));
        }
    }

    /**
     * Unregisters busListener and resets the coordinator's dialog, undoing the setDialog call made
     * in onResume.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ExploreCoordinator.resetDialog();
        ExploreCoordinator.removeClassListener(busListener);
        busListener = null;
    }

    /**
     * Registers this fragment with ExploreCoordinator each time it resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        ExploreCoordinator.setDialog(this);
    }

    /**
     * Setting skipDialogWait makes ProjectLoadListener ignore results that arrive after the dialog
     * is gone.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        ExploreCoordinator.skipDialogWait = true;
    }

    /**
     * Receives load results from ExploreCoordinator. The payload pairs the activity and this
     * dialog with a result value that must be a String-keyed project map.
     */
    public static final class ProjectLoadListener implements TaskRunner.ResultListener<Pair<Pair<MainActivity, OpenDialogFragment>, Object>> {

        @Override
        public void onResult(Class<?> aClass, final Pair<Pair<MainActivity, OpenDialogFragment>, Object> data) {
            // Results from other sources, and any that arrive after dismissal, are dropped.
            if (!aClass.equals(ExploreCoordinator.class) || ExploreCoordinator.skipDialogWait) {
                return;
            }

            HashMap<String, Project> list;
            // A missing value, or one that is not a HashMap, ends the callback without touching
            // the views.
            try {
                list = (HashMap<String, Project>) data.second;
                if (list == null) {
                    return;
                }
            } catch (Exception e) {
                return;
            }

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> updateViews(data, list));
            // loading is cleared at once on the calling thread, before the posted update runs, so
            // later notifications no longer clear the list.
            OpenDialogFragment dialog = data.first.second;
            dialog.loading = false;
        }

        /**
         * Runs on the main thread. It re-enables refresh and replaces the list with the map's
         * projects, sorted, with the session project preselected. Open is enabled only when the
         * map is non-empty and the location text passes the checker.
         */
        public static void updateViews(Pair<Pair<MainActivity, OpenDialogFragment>, Object> data, HashMap<String, Project> projectList) {
            Pair<MainActivity, OpenDialogFragment> pair = data.first;
            data.first.second.refreshButton.setEnabled(true);
            pair.second.projectAdapter.clearItems();
            int count = projectList.size();

            refreshProjects(pair.second, ProjectSession.getProject(), new ArrayList<>(projectList.values()));
            Button positiveButton = ((AlertDialog) pair.second.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setEnabled(count > 0 && pair.second.locationChecker.check(pair.second.locationView.getText().toString()).getMessage().isEmpty());
        }
    }

    /**
     * Static entry that ProjectLoadListener uses to repopulate a given dialog instance.
     */
    public static void refreshProjects(OpenDialogFragment openDialogFragment, Project project, List<Project> projects) {
        openDialogFragment.populateProjects(project, projects);
    }
}
