/*
 * Lists the entries of the boot class path directory in a checkable RecyclerView and pre-checks
 * the ones the current project already uses as modules. The list is filled only once the dialog is
 * shown, through runWhenReady. Done turns the selected names into full paths and hands them to the
 * host's DialogListener.
 */
package com.zennotor.igneous.fragments.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.io.FileUtils;
import app.io.LocalizedStrings;
import app.ui.KeyAddonAdapter;

import classmodel.ProjectSession;

import com.zennotor.igneous.R;
import com.zennotor.igneous.listeners.DialogListener;
import com.zennotor.igneous.project.ProjectProperties;
import com.zennotor.igneous.util.StoragePermissionNotGrantedException;

import dialogs.DialogOwner;

import logging.Logger;

public class ModuleDialogFragment extends DialogOwner {

    public KeyAddonAdapter adapter;
    public DialogListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement DialogListener fails here, so Done always has a
            // receiver.
            listener = (DialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() +
                    getString(R.string.message_exception_dialog_listener));
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        AlertDialog.Builder builder = DialogOwner.createBuilder(getActivity());
        ViewGroup root = (ViewGroup) DialogOwner.inflate(getActivity(), R.layout.dialog_module);
        builder.setView(root).
                setPositiveButton(getString(R.string.dialog_button_done),
                        (dialog, mode) -> onDoneClicked(dialog, mode))
                .setNegativeButton(getString(R.string.dialog_button_cancel), null);
        Dialog dialog = builder.create();
        dialog.setOnShowListener(listener -> onModuleDialogShow(root, listener));
        return dialog;
    }

    /**
     * Each name is joined to bootClassPath with LocalizedStrings.backslash; "java.base" under
     * "/x/boot" gives "/x/boot" + backslash + "java.base".
     */
    private void onDoneClicked(DialogInterface dialog, int mode) {
        String[] items = adapter.getSelectedItems();
        for (int i = 0; i < items.length; i++) {
            items[i] = ProjectProperties.bootClassPath + LocalizedStrings.backslash + items[i];
        }
        listener.onDialogResult(this, items);
    }

    private void populateModules(ViewGroup root) {
        RecyclerView asView = root.findViewById(R.id.recycler_view);
        try {
            // File.list returns null when the path is not a readable directory, which leads to the
            // logging branch below.
            String[] list = FileUtils.fileOf(ProjectProperties.bootClassPath).list();
            String[] projectModules = ProjectSession.getManager()
                    .getCurrentProject().getProperties().getModules();
            // The adapter comes from the layout's RecyclerView and is kept for onDoneClicked.
            adapter = (KeyAddonAdapter) asView.getAdapter();
            if (list != null) {
                adapter.setItems(list);
                boolean[] checked = new boolean[list.length];
                // Entries are pre-checked only when the project lists more than one module; with
                // zero or one, all start unchecked.
                if (projectModules.length > 1) {
                    for (int i = 0; i < list.length; i++) {
                        for (String module : projectModules) {
                            // Only the last path segment of a module is compared;
                            // "/a/boot/java.base" matches the entry "java.base".
                            if (module.substring(module.lastIndexOf('/') + 1).equals(list[i])) {
                                checked[i] = true;
                            }
                        }
                    }
                }
                adapter.setCheckedStates(checked);
                adapter.notifyDataSetChanged();
            } else {
                // Logs the path together with whether it is non-empty and exists, to record why
                // listing it failed.
                Logger.getInstance().log(new Exception(ProjectProperties.bootClassPath + LocalizedStrings.space +
                        (ProjectProperties.bootClassPath != null
                                && !ProjectProperties.bootClassPath.isEmpty()
                && FileUtils.fileOf(ProjectProperties.bootClassPath).exists())));
            }
        } catch (StoragePermissionNotGrantedException ignored) {}
    }

    private void onModuleDialogShow(ViewGroup root, DialogInterface dialogInterface) {
        // Population is deferred through runWhenReady so the list is filled only after the dialog
        // shows.
        runWhenReady(() -> populateModules(root));
    }
}
