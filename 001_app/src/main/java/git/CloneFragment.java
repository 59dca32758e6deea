/*
 * Binds the clone page's views to the activity-scoped SettingsViewModel both ways: onCreateView
 * fills each view from the model, then adds listeners that write every edit back, so the values
 * outlive the view. Tapping the directory field opens the directory browser, and onActivityResult
 * writes the chosen path to both the field and the model.
 */
package git;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;

import app.binding.FragmentToolsGitCloneBinding;

import com.zennotor.igneous.DirectoryNavigator;
import com.zennotor.igneous.R;
import com.zennotor.igneous.fragments.tools.PageManager;
import com.zennotor.igneous.fragments.tools.ToolFragment;
import com.zennotor.igneous.project.ProjectProperties;

import core.AppDirs;

import viewmodels.SettingsViewModel;

/**
 * Clone page: the repository URL, the target directory and the clone options. Its values go to
 * the activity's SettingsViewModel (title: URL, summary: directory without its leading '/',
 * enabled: check out, busy: all branches, dirty: bare, error: mirror), where ToolsSheetController
 * reads them for the sheet's Clone button.
 */
public class CloneFragment extends ToolFragment {

    public SettingsViewModel model;
    public FragmentToolsGitCloneBinding binding;

    /**
     * Starts the browser at the workspace, or at the app's storage root when the workspace is
     * empty; the message must not be empty, or the substring call throws.
     */
    private void chooseDirectory(String message, View v) {
        // As in the setup dialog, the browser title is the prompt without its last character.
        DirectoryNavigator.browseDirectory(message.substring(0, message.length() - 1),
                ProjectProperties.workspace.isEmpty() ? AppDirs.getStorageRoot().getAbsolutePath() : ProjectProperties.workspace,
                this, 0, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 0 carries the chosen directory as the intent action.
        if (requestCode == 0 && binding != null && intent != null && intent.getAction() != null) {
            // An action of "/a/b" gives "a/b", the form kept as the model's summary.
            String dir = intent.getAction().substring(1);
            binding.dir.setText(dir);
            model.getSummary().setValue(dir);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentToolsGitCloneBinding.inflate(inflater, container, false);
        model = new ViewModelProvider(requireActivity()).get(SettingsViewModel.class);
        String message = getString(R.string.dialog_message_choose_location);

        // Set before the watcher is added, so restoring the field does not write back into the
        // model.
        binding.url.setText(model.getTitle().getValue());
        binding.url.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Stores the trimmed URL on each keystroke, so the model always holds the field's
                // current text.
                model.getTitle().setValue(s.toString().trim());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        // A null summary means no directory has been chosen yet, so the field shows the prompt.
        binding.dir.setText(model.getSummary().getValue() == null ? message : model.getSummary().getValue());
        binding.dir.setOnClickListener(v -> chooseDirectory(message, v));

        // getValue() is unboxed here, so all four boolean values must be set in the model before
        // this view is created; the checks are restored before their listeners are added.
        binding.checkboxCheckout.setChecked(model.getEnabled().getValue());
        binding.checkboxCloneAll.setChecked(model.getBusy().getValue());
        binding.checkboxBare.setChecked(model.getDirty().getValue());
        binding.checkboxMirror.setChecked(model.getError().getValue());
        binding.checkboxCheckout.setOnCheckedChangeListener((b, checked) -> model.getEnabled().setValue(checked));
        binding.checkboxCloneAll.setOnCheckedChangeListener((b, checked) -> model.getBusy().setValue(checked));
        binding.checkboxBare.setOnCheckedChangeListener((b, checked) -> model.getDirty().setValue(checked));
        binding.checkboxMirror.setOnCheckedChangeListener((b, checked) -> model.getError().setValue(checked));
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Released with the view tree; onActivityResult skips its update while this is null.
        binding = null;
    }

    @Override
    public PageManager.Page getPage() {
        return PageManager.Page.CLONE;
    }
}
