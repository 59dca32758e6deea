/*
 * Builds a dialog for importing a plain project, a Maven project or a library: the user picks the
 * kind, a source location and, except for libraries, a workspace, and the choices go to the host
 * activity's DialogListener. Directory pickers answer through onActivityResult, with request code
 * 0 for the location and 1 for the workspace. Each text change runs ImportErrorCheckService, whose
 * verdict drives the import button. The kind spinner sets isMaven and isLibrary, which the pickers
 * and onImportClicked read. The two nested tasks do the later work: one copies a project
 * directory, the other copies a library archive into the current project.
 */
package com.zennotor.igneous.fragments.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import app.io.FileUtils;
import app.io.LocalizedStrings;
import com.google.android.material.snackbar.Snackbar;
import app.ui.SnackbarHelper;

import classmodel.ProjectManager;
import classmodel.ProjectSession;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.DirectoryNavigator;
import com.zennotor.igneous.R;
import com.zennotor.igneous.SpinnerItemAdapter;
import com.zennotor.igneous.addons.AddonManager;
import com.zennotor.igneous.listeners.DialogListener;
import com.zennotor.igneous.project.ProjectProperties;
import com.zennotor.igneous.service.GroupErrorCheckService;
import com.zennotor.igneous.service.ImportErrorCheckService;
import com.zennotor.igneous.util.StoragePermissionNotGrantedException;

import validation.ValidationResult;

import dialogs.DialogOwner;

import core.AppDirs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImportDialogFragment extends DialogOwner {

    /**
     * Validates both path fields; the watchers set its selected index to 0 before checking the
     * location and 1 before checking the workspace, and the kind spinner sets its library flag to
     * match isLibrary.
     */
    public ImportErrorCheckService errorCheckService;
    /**
     * Host activity, set in onAttach; it receives the import result.
     */
    public DialogListener listener;
    public TextView locationView, workspaceView;
    /**
     * Starts true and changes only when the checkbox is toggled; it is passed to the listener as
     * is.
     */
    public boolean checkboxEnabled = true;
    /**
     * Set by the kind spinner and read by the location picker and onImportClicked; a library
     * import sends an empty workspace name.
     */
    public boolean isLibrary;
    public boolean isMaven;
    /**
     * Set to true only when the first Maven source entry is chosen; the listener receives its
     * negation.
     */
    public boolean isLocal;
    /**
     * Shown only for Maven imports; its checked state is the last value passed to the listener.
     */
    public CheckBox mavenDebugCheckBox;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement DialogListener fails here with its description plus a
            // resource message, so the dialog never runs without a receiver.
            listener = (DialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() +
                    getString(R.string.message_exception_dialog_listener));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle args) {
        AlertDialog.Builder builder = DialogOwner.createBuilder(getActivity());
        ViewGroup root = (ViewGroup) DialogOwner.inflate(getActivity(), R.layout.dialog_import);
        locationView = root.findViewById(R.id.location);
        workspaceView = root.findViewById(R.id.workspace);
        TextView titleView = root.findViewById(R.id.title_root);
        final TextView locationInfo = root.findViewById(R.id.location_info);
        final TextView workspaceInfo = root.findViewById(R.id.workspace_info);
        final CheckBox editBox = root.findViewById(R.id.checkbox);
        mavenDebugCheckBox = root.findViewById(R.id.checkbox_maven_debug);
        editBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkboxEnabled = isChecked;
            }
        });
        // The import button goes through onImportClicked; cancel only closes the dialog.
        builder.setView(root).setPositiveButton(getString(R.string.dialog_button_import), (dialog, which) -> onImportClicked(dialog, which))
                .setNegativeButton(getString(R.string.dialog_button_cancel), null);
        errorCheckService = new ImportErrorCheckService(getActivity());
        AppCompatSpinner spinner = (AppCompatSpinner) root.findViewById(R.id.spinner);
        SpinnerItemAdapter spinnerAdapter = new SpinnerItemAdapter(getContext(), R.layout.spinner_dialog_item);
        // Positions matter: the selection listener treats 0 as project, 1 as Maven project and 2
        // as library.
        spinnerAdapter.addItem(0, getString(R.string.word_project));
        spinnerAdapter.addItem(1, getString(R.string.word_maven_project));
        spinnerAdapter.addItem(2, getString(R.string.word_library));
        // Library import needs an open project, because ImportLibraryTask copies into the current
        // project, so the entry is disabled without one.
        if (ProjectSession.getManager() == null || ProjectSession.getManager().getCurrentProject() == null) {
            spinnerAdapter.setEnabledAt(2, false);
        }
        // The Maven entry is enabled only while addon 3 is active.
        if (!AddonManager.isAddonActive(3)) {
            spinnerAdapter.setEnabledAt(1, false);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A path chosen for another kind is dropped. Resetting the text also fires the
                // location watcher, so the check runs again under the new library flag.
                ImportDialogFragment.this.locationView.setText(getString(R.string.dialog_message_choose_path));
                ImportErrorCheckService check = ImportDialogFragment.this.errorCheckService;
                // Position 0 gives isMaven false and isLibrary false; position 1 gives isMaven
                // true and isLibrary false; position 2 gives isMaven false and isLibrary true.
                ImportDialogFragment.this.isMaven = i == 1;
                check.library = !ImportDialogFragment.this.isMaven && i != 0;
                ImportDialogFragment.this.isLibrary = !ImportDialogFragment.this.isMaven && i != 0;
                if (!ImportDialogFragment.this.isLibrary) {
                    // The Maven source spinner is rebuilt on each non-library selection, with the
                    // SCM entry disabled so only Local can be picked.
                    AppCompatSpinner mavenSpinner = root.findViewById(R.id.spinner_maven);
                    SpinnerItemAdapter adapter = new SpinnerItemAdapter(getContext(), R.layout.spinner_dialog_item);
                    adapter.addItem(0, getString(R.string.word_local));
                    adapter.addItem(1, getString(R.string.word_scm));
                    adapter.setEnabledAt(1, false);
                    mavenSpinner.setAdapter(adapter);

                    mavenSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            if (i == 0) {
                                ImportDialogFragment.this.isLocal = true;
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                    // The source spinner and the debug checkbox appear only for Maven; a plain
                    // project hides them.
                    if (ImportDialogFragment.this.isMaven) {
                        mavenSpinner.setVisibility(View.VISIBLE);
                        mavenDebugCheckBox.setVisibility(View.VISIBLE);
                    }
                    else {
                        mavenSpinner.setVisibility(View.GONE);
                        mavenDebugCheckBox.setVisibility(View.GONE);
                    }
                    // Both project kinds need a workspace, so its title, field, info line and the
                    // checkbox are shown.
                    titleView.setVisibility(View.VISIBLE);
                    workspaceView.setVisibility(View.VISIBLE);
                    workspaceInfo.setVisibility(View.VISIBLE);
                    editBox.setVisibility(View.VISIBLE);
                }
                else {
                    // A library has no workspace, so every workspace-related view and the Maven
                    // controls are hidden.
                    titleView.setVisibility(View.GONE);
                    workspaceView.setVisibility(View.GONE);
                    workspaceInfo.setVisibility(View.GONE);
                    editBox.setVisibility(View.GONE);
                    AppCompatSpinner mavenSpinner = root.findViewById(R.id.spinner_maven);
                    mavenSpinner.setVisibility(View.GONE);
                    mavenDebugCheckBox.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spinner.setAdapter(spinnerAdapter);
        locationView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Index 0 tells the check service that the text is the location.
                errorCheckService.setSelectedIndex(0);
                ValidationResult result = errorCheckService.check(s.toString());
                locationInfo.setText(result.getMessage());
                // The import button's enabled state follows the service's result for the fields
                // checked so far.
                GroupErrorCheckService.updateDialogButton((AlertDialog) getDialog(), errorCheckService);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Setting the placeholder runs the watcher once, so locationInfo shows a message from the
        // start.
        locationView.setText(getString(R.string.dialog_message_choose_path));
        locationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String backupLongCaption = getString(R.string.dialog_message_choose_path);
                // The picker caption is the placeholder string without its last character.
                String caption = backupLongCaption.substring(0, backupLongCaption.length() - 1);
                String root = AppDirs.getRootDir().getAbsolutePath();
                // Request code 0 marks the answer as the location in onActivityResult. The fifth
                // argument is false only for libraries. Browsing starts at the app root directory.
                DirectoryNavigator.browse(caption, root, ImportDialogFragment.this, 0, !ImportDialogFragment.this.isLibrary, false);
            }
        });
        workspaceView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Index 1 tells the check service that the text is the workspace.
                errorCheckService.setSelectedIndex(1);
                ValidationResult result = errorCheckService.check(s.toString());
                workspaceInfo.setText(result.getMessage());
                GroupErrorCheckService.updateDialogButton((AlertDialog) getDialog(), errorCheckService);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Captured once, so later workspace changes do not alter where the picker starts or which
        // caption it uses.
        final boolean empty = ProjectProperties.workspace.isEmpty();
        // The stored workspace is shown without its first character, the same trimming
        // onActivityResult applies.
        workspaceView.setText(empty ? getString(R.string.dialog_message_choose_location) :
                ProjectProperties.workspace.substring(1));
        workspaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 1 marks the answer as the workspace. Browsing starts at the saved
                // workspace, or at the app root when none is saved.
                DirectoryNavigator.browseDirectory(getString(R.string.dialog_message_title_choose_root),
                        empty ? AppDirs.getRootDir().getAbsolutePath()
                        : ProjectProperties.workspace, ImportDialogFragment.this, 1, true);
            }
        });
        Dialog dialog = builder.create();
        // The import button starts disabled when the dialog shows; only the text watchers can
        // enable it again through updateDialogButton.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
        });
        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker returns the chosen path as the intent's action string.
        String result = data.getAction();
        /* request code means, look at where we tag it to know what kind of result this is */
        if (requestCode == 0) { /* location */
            // The path is shown without its first character.
            locationView.setText(result.substring(1));
        } else { /* root */
            // setWorkspace stores the chosen path, and the value it returns is shown without its
            // first character.
            workspaceView.setText(ProjectProperties.setWorkspace(result).substring(1));
        }
    }

    private void onImportClicked(DialogInterface dialog, int which) {
        // If the storage permission is missing, the values stay null and the listener is still
        // called with them.
        String path =  null, name = null;
        try {
            path = FileUtils.fileOf(locationView.getText().toString()).getAbsolutePath();
            // A library has no workspace, so an empty string is sent as the name.
            name = isLibrary ? "" :
                    FileUtils.fileOf(workspaceView.getText().toString()).getAbsolutePath();
        } catch (StoragePermissionNotGrantedException ignored) {}
        // isLocal is negated for the listener, so it receives true unless the Local source was
        // picked.
        listener.onDialogResult(this, path, name, isLibrary, checkboxEnabled, isMaven, !isLocal, mavenDebugCheckBox.isChecked());
    }

    /**
     * Copies a project directory to a destination when run by InstallDialogFragment's task. A
     * failed copy posts a snackbar and returns false.
     */
    public static final class ImportProjectTask implements InstallDialogFragment.Runnable {

        private final String directory;
        private final String destination;

        public ImportProjectTask(final String directory, final String destination) {
            this.directory = directory;
            this.destination = destination;
        }

        @Override
        public boolean run() {
            // copyDirectory reports failure as false, not as an exception.
            if (!FileUtils.copyDirectory(directory, destination)) {
                SnackbarHelper.postSnackbar(BaseActivity.appContext.getString(R.string.message_other_import_failed),
                        Snackbar.LENGTH_SHORT);
                return false;
            }
            return true;
        }

    }

    /**
     * Copies a library archive into the current project's library folder under the archive's file
     * name, then registers the copy with the project. It returns false without a snackbar if
     * there is no current project, and with a snackbar if an IO or permission error occurs.
     */
    public static final class ImportLibraryTask implements InstallDialogFragment.Runnable {

        private final String directory;

        public ImportLibraryTask(final String directory) {
            this.directory = directory; // archive file path

        }

        @Override
        public boolean run() {
            try {
                File archive = FileUtils.fileOf(directory);
                // The archive keeps its file name, the text after the last '/';
                // "/sdcard/libs/a.jar" gives "a.jar".
                String name = directory.substring(directory.lastIndexOf('/') + 1);
                ProjectManager manager = ProjectSession.getManager();
                if (manager != null && manager.getCurrentProject() != null) {
                    // The library folder is the project path joined by LocalizedStrings.backslash
                    // to the compiler_library string.
                    final File libraryPath = FileUtils.fileOf(manager.getCurrentProject().getPath() +
                            LocalizedStrings.backslash
                            + BaseActivity.appContext.getString(R.string.compiler_library));
                    File template = FileUtils.fileOf(
                            libraryPath.getAbsolutePath() + LocalizedStrings.backslash + name);
                    // mkdir creates only the last level, so the project directory itself must
                    // already exist.
                    if (!libraryPath.exists()) {
                        if (!libraryPath.mkdir()) {
                            SnackbarHelper.postSnackbar(BaseActivity.appContext.getString(R.string.message_other_import_failed),
                                    Snackbar.LENGTH_SHORT);
                            return false;
                        }
                    }
                    // An archive that already exists is not overwritten: a snackbar reports it and
                    // the method falls through to false.
                    if (!template.exists()) {
                        try {
                            FileUtils.copyStream(new FileInputStream(archive), new FileOutputStream(template));
                        } catch (IOException e) {
                            // A partial copy is removed before rethrowing; otherwise the next
                            // import would find the file and stop as a duplicate.
                            template.delete();
                            throw e;
                        }
                        // The library is registered only after the copy completes.
                        manager.getCurrentProject().getProperties().addLibrary(template.getAbsolutePath());
                        return true;
                    } else {
                        SnackbarHelper.postSnackbar(BaseActivity.appContext.getString(R.string.message_other_library_exist),
                                Snackbar.LENGTH_SHORT);
                    }
                }
            } catch (IOException | StoragePermissionNotGrantedException ignored) {
                SnackbarHelper.postSnackbar(BaseActivity.appContext.getString(R.string.message_other_import_failed),
                        Snackbar.LENGTH_SHORT);
            }
            // Reached when there is no current project, on a duplicate, or after an error.
            return false;
        }
    }
}
