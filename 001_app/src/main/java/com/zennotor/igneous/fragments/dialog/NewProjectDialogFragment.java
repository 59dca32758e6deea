/*
 * Builds the dialog that collects the settings for a new project and reports them to the host
 * activity. A spinner chooses among types 0, 1 and 2. The choice is kept in a static field, so it
 * is restored the next time the dialog opens. Type 0 shows a project-name row, checked together
 * with the location in one group. Types 1 and 2 show group, artifact and version rows, checked in
 * a three-entry group, and type 2 hides the version row. The location text starts from the stored
 * workspace or a prompt, and a directory browser's result fills it in through onActivityResult.
 * Create sends either the coordinates or the location joined with the name.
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
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import app.binding.CreateProjectBinding;

import static app.io.LocalizedStrings.backslash;

import com.zennotor.igneous.DialogEditText;
import com.zennotor.igneous.DirectoryNavigator;
import com.zennotor.igneous.R;
import com.zennotor.igneous.SpinnerItemAdapter;
import com.zennotor.igneous.addons.AddonManager;
import com.zennotor.igneous.listeners.DialogListener;
import com.zennotor.igneous.project.ProjectProperties;
import com.zennotor.igneous.service.ErrorCheckService;
import com.zennotor.igneous.service.GroupErrorCheckService;
import com.zennotor.igneous.service.LocationErrorCheckService;
import com.zennotor.igneous.service.ProjectErrorCheckService;

import dialogs.DialogOwner;

import core.AppDirs;

import validation.ValidationResult;

public class NewProjectDialogFragment extends DialogOwner {
    /**
     * This static field persists across dialog instances in the same process, and it is written
     * only through setSelectedType.
     */
    public static int selectedType;
    public ErrorCheckService projectCheckService, locationCheckService;
    /**
     * Cleared in onDestroy, so callbacks that may run later test it for null before using it.
     */
    public CreateProjectBinding binding;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The host context must implement DialogListener. Otherwise attaching fails with a
            // ClassCastException carrying the context text.
            dialogListener = (DialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context
                    + getString(R.string.message_exception_dialog_listener));
        }
    }

    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        binding = null;
        // Both references are dropped so that the fragment no longer holds the view tree or the
        // host after it is destroyed.
        dialogListener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialog = createDialogBuilder(getActivity());

        binding = CreateProjectBinding.inflate(getLayoutInflater());
        // This addon check only decides whether spinner entry 2 stays enabled, further below.
        boolean isGradleEnabled = AddonManager.isAddonActive(3);
        SpinnerItemAdapter spinnerTypeAdapter = new SpinnerItemAdapter(getContext(), R.layout.spinner_dialog_item);
        spinnerTypeAdapter.addItem(0, getString(R.string.dialog_title_configuration_java));
        spinnerTypeAdapter.addItem(1, getString(R.string.word_gradle_project));
        spinnerTypeAdapter.addItem(2, getString(R.string.word_maven_project));
        binding.spinnerType.setAdapter(spinnerTypeAdapter);
        // The rows are shown by hand for the restored type just below, because the item listener
        // is attached only later, in a posted task.
        binding.spinnerType.setSelection(NewProjectDialogFragment.selectedType);

        // The template row is hidden for every project type.
        binding.labelTemplate.setVisibility(View.GONE);
        binding.spinnerTemplate.setVisibility(View.GONE);

        if (NewProjectDialogFragment.selectedType == 0) {
            binding.typeProject.setVisibility(View.VISIBLE);
            binding.typeMaven.setVisibility(View.GONE);
        } else {
            binding.typeProject.setVisibility(View.GONE);
            binding.typeMaven.setVisibility(View.VISIBLE);
        }


        // Entry 0 checks the group, entry 1 reuses a project-name checker for the artifact and
        // entry 2 checks the version. Each input watches the entry with its own index.
        GroupErrorCheckService typeGroup = new GroupErrorCheckService(value -> validateGroup(value),
                new ProjectErrorCheckService(),
                value -> validateVersion(value));
        binding.inputGroup.watchInput(this, binding.groupInfo, typeGroup, 0);
        binding.inputArtifact.watchInput(this, binding.artifactInfo, typeGroup, 1);
        binding.inputVersion.watchInput(this, binding.versionInfo, typeGroup, 2);

        // For type 2 the version row is hidden; its validator stays in the group and passes an
        // empty version, so its flag is cleared here.
        if (NewProjectDialogFragment.selectedType == 2) {
            typeGroup.setSelectedIndex(2);
            typeGroup.check("");
            binding.versionInfo.setVisibility(View.GONE);
            binding.labelVersion.setVisibility(View.GONE);
            binding.inputVersion.setVisibility(View.GONE);
        }

        // Create calls createProject. Cancel has no listener and only closes the dialog.
        dialog.setView(binding.getRootView()).
                setPositiveButton(getString(R.string.dialog_button_create), (dialogInterface, i) -> createProject(dialogInterface, i))
                .setNegativeButton(getString(R.string.dialog_button_cancel), null);

        projectCheckService = new ProjectErrorCheckService();
        locationCheckService = new LocationErrorCheckService();
        // Index 0 is the project name and index 1 the location. The location field has no
        // watchInput, so the watcher below checks it by hand.
        GroupErrorCheckService projectGroup = new GroupErrorCheckService(projectCheckService, locationCheckService);
        binding.inputProjectName.watchInput(this, binding.projectNameInfo, projectGroup, 0);
        binding.location.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The location text is checked as entry 1 of the project group, and its message
                // goes under the location field.
                projectGroup.setSelectedIndex(1);
                ValidationResult result = projectGroup.check(charSequence.toString());
                binding.locationInfo.setText(result.getMessage());

                // During onCreateDialog, getDialog still returns null, so the first setText on the
                // location skips the button update. Later edits check the name again as entry 0 so
                // that the button reflects both fields.
                if (getDialog() != null)
                    binding.inputProjectName.updateButtonState(NewProjectDialogFragment.this, binding.inputProjectName.getText(), binding.projectNameInfo, projectGroup, 0);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        String choose_location = getString(R.string.dialog_message_choose_location);
        boolean isWorkspaceEmpty = ProjectProperties.workspace.isEmpty();
        // The stored workspace is shown without its first character. An empty workspace shows the
        // prompt instead, and the location checker then receives that prompt text.
        binding.location.setText(isWorkspaceEmpty ? choose_location : ProjectProperties.workspace.substring(1));
        binding.location.setOnClickListener(v -> chooseLocation(choose_location, isWorkspaceEmpty, v));

        // Attaching the spinner listener is posted to run later on the UI thread, after the rest
        // of this setup.
        binding.spinnerType.post(() -> bindTypeListener(projectGroup, typeGroup));

        if (!isGradleEnabled)
            spinnerTypeAdapter.setEnabledAt(2, false);

        Dialog createDialog = dialog.create();
        // On show, the create button is disabled whatever the fields hold, and the keyboard goes
        // to the first field for the current type.
        createDialog.setOnShowListener(dialogInterface -> updateCreateButton(dialogInterface));
        return createDialog;
    }

    private void updateCreateButton(DialogInterface dialogInterface) {
        if (binding != null && !isDetached()) {
            showKeyboard(getActivity(), (selectedType == 0) ? binding.inputProjectName : binding.inputGroup);
            ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    private void bindTypeListener(GroupErrorCheckService projectNameGroup, GroupErrorCheckService typeListGroup) {
        if (binding != null) {
            binding.spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // setSelectedType both stores the position in the static field and returns it,
                    // so the choice persists before the rows change.
                    if (NewProjectDialogFragment.setSelectedType(position) == 0) {
                        binding.typeProject.setVisibility(View.VISIBLE);
                        binding.typeMaven.setVisibility(View.GONE);
                        if (getDialog() != null)
                            binding.inputProjectName.updateButtonState(NewProjectDialogFragment.this, binding.inputProjectName.getText(), binding.projectNameInfo, projectNameGroup, 0);
                    } else {
                        binding.typeProject.setVisibility(View.GONE);
                        binding.typeMaven.setVisibility(View.VISIBLE);
                        // Only position 2 hides the version row. Position 1 shows it again after a
                        // switch away from 2.
                        int versionVisibility = (position == 2) ? View.GONE : View.VISIBLE;
                        binding.versionInfo.setVisibility(versionVisibility);
                        binding.labelVersion.setVisibility(versionVisibility);
                        binding.inputVersion.setVisibility(versionVisibility);
                        // All three coordinate fields are checked again so that the button
                        // reflects the newly chosen type. This includes the version, whose
                        // validator passes for type 2.
                        if (getDialog() != null) {
                            binding.inputGroup.updateButtonState(NewProjectDialogFragment.this, binding.inputGroup.getText(), binding.groupInfo, typeListGroup, 0);
                            binding.inputArtifact.updateButtonState(NewProjectDialogFragment.this, binding.inputArtifact.getText(), binding.artifactInfo, typeListGroup, 1);
                            binding.inputVersion.updateButtonState(NewProjectDialogFragment.this, binding.inputVersion.getText(), binding.versionInfo, typeListGroup, 2);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    private ValidationResult validateGroup(String value) {
        // An empty group yields a message. Any other value yields an empty message, which the
        // group treats as a pass.
        if (value.isEmpty())
            return new ValidationResult(getString(R.string.message_maven_empty_group));
        return new ValidationResult("");
    }

    private ValidationResult validateVersion(String value) {
        // A Maven project takes no version here.
        if (value.isEmpty() && NewProjectDialogFragment.selectedType != 2)
            return new ValidationResult(getString(R.string.message_maven_empty_version));
        return new ValidationResult("");
    }

    private void chooseLocation(String choose_location, boolean workspace, View v) {
        // The prompt without its last character becomes the browser's title. The start directory
        // is the storage root when the workspace was empty at creation time, and the workspace
        // otherwise. Request code 0 is matched in onActivityResult.
        DirectoryNavigator.browseDirectory(choose_location.substring(0, choose_location.length() - 1),
                workspace ? AppDirs.getStorageRoot().getAbsolutePath() : ProjectProperties.workspace,
                NewProjectDialogFragment.this, 0, true);
    }

    private void createProject(DialogInterface dialog, int i) {
        // The location is sent exactly as shown, which is either the workspace without its first
        // character or a path from the browser.
        String location = binding.location.getText().toString();

        // Types 1 and 2 send the location and coordinates. Type 0 sends location + backslash + name,
        // so "/p" and "App" give "/p" + backslash + "App".
        if (NewProjectDialogFragment.selectedType == 2 || NewProjectDialogFragment.selectedType == 1) {
            String group = binding.inputGroup.getText().toString();
            String artifact = binding.inputArtifact.getText().toString();
            String version = binding.inputVersion.getText().toString();

            dialogListener.onDialogResult(this, NewProjectDialogFragment.selectedType, location, group, artifact, version);
        } else {
            String project = binding.inputProjectName.getText().toString();

            dialogListener.onDialogResult(this, NewProjectDialogFragment.selectedType, location + backslash + project);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The browser returns the chosen directory in the intent's action string.
        String location = data.getAction();

        if (requestCode == 0)
            binding.location.setText(ProjectProperties.setWorkspace(location).substring(1));
    }

    /**
     * The static selection is written here, and the value passed in is returned unchanged so
     * callers can test it inline.
     */
    public static int setSelectedType(int selectedType) {
        NewProjectDialogFragment.selectedType = selectedType;
        return selectedType;
    }
}
