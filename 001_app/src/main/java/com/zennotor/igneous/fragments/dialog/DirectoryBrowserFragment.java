/*
 * A folder-picker dialog driven by arguments for start path, title, request code and an unload
 * flag. DirectoryNavigator.setupBrowser wires the inflated layout and returns a PathListener. The
 * add button opens a nested dialog that creates a folder under the current path. That dialog
 * reports back to this fragment with request code 0 and the path as the Intent action, which
 * forwards it to the listener. Done either opens a confirmation dialog or reports the current path
 * to the parent fragment under the caller's request code.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.io.DebugLog;
import app.io.FileUtils;
import app.io.LocalizedStrings;
import com.google.android.material.snackbar.Snackbar;
import app.ui.SnackbarHelper;

import com.zennotor.igneous.DirectoryNavigator;
import com.zennotor.igneous.R;
import com.zennotor.igneous.listeners.DialogListener;
import com.zennotor.igneous.project.ProjectProperties;
import com.zennotor.igneous.service.ProjectErrorCheckService;
import com.zennotor.igneous.util.StoragePermissionNotGrantedException;

import dialogs.DialogOwner;

import logging.Logger;

public class DirectoryBrowserFragment extends DialogOwner implements DialogListener {
    public Bundle temp;
    /**
     * Assigned at the end of onCreateDialog; onActivityResult passes the new folder's path to it.
     */
    public DirectoryNavigator.PathListener listener;

    /**
     * Asks for a folder name and creates it under DirectoryNavigator's current path. It is shown
     * in this fragment's child manager, so getParentFragment() is the browser.
     */
    public static class NewFolderDialogFragment extends DialogOwner {
        private void createFolder(final EditText input, final DialogInterface di, final int which) {
            try {
                // A false result from mkdir shows a long snackbar and the browser is not notified.
                if (!FileUtils.fileOf(DirectoryNavigator.getCurrentPath() + "/" + input.getText()).mkdir()) {
                    SnackbarHelper.postSnackbar(getString(R.string.message_exception_folder_creation_failed), Snackbar.LENGTH_LONG);
                } else {
                    // Request code 0 is what the browser's onActivityResult checks for; the new
                    // path travels as the Intent action string.
                    getParentFragment().onActivityResult(0, 0, new Intent(DirectoryNavigator.getCurrentPath()));
                }
            } catch (final StoragePermissionNotGrantedException ignored) { }
        }

        private void onDialogShown(final EditText input, final DialogInterface d) {
            showKeyboard(getActivity(), input);
            final Button btn;
            // The field is empty when shown, so the create button starts disabled until the
            // TextWatcher enables it.
            if ((btn = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE)) != null) {
                btn.setEnabled(false);
            }
        }

        @Override
        public Dialog onCreateDialog(final Bundle b) {
            final View view = inflateView(getActivity(), R.layout.dialog_pref_edit_text);
            final TextView message = view.findViewById(android.R.id.message);
            final EditText input = view.findViewById(android.R.id.edit);
            message.setText(getString(R.string.dialog_title_new_folder));
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Create is enabled only for a non-empty name that ProjectErrorCheckService
                    // does not reject.
                    if (input.getText().toString().isEmpty() ||
                            ProjectErrorCheckService.isInvalidName(input.getText().toString())) {
                        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                                .setEnabled(false);
                    } else {
                        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                                .setEnabled(true);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });
            final Dialog dialog = createBuilder(getActivity()).setView(view)
                    .setPositiveButton(getString(R.string.dialog_button_create),
                            (di, which) -> createFolder(input, di, which))
                    .setNegativeButton(getString(R.string.dialog_button_cancel), null).create();
            dialog.setOnShowListener((d) -> onDialogShown(input, d));
            return dialog;
        }
    }

    @Override
    public void onActivityResult(final int code, final int result, final Intent data) {
        super.onActivityResult(code, result, data);
        // Only code 0, from the new-folder dialog, is handled here; Done reports straight to the
        // parent fragment instead.
        if (code == 0) {
            listener.onPathSelected(data.getAction());
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    // Keeps the path label from running under the add button
    private static void limitPathWidth(final ViewGroup container, final View v, final TextView path) {
        // Available width is the container width minus its horizontal padding minus the add
        // button, e.g. 1000 - 32 - 32 - 120 = 816 px. Measured widths exist only after layout,
        // hence the post in onCreateDialog.
        path.setMaxWidth(container.getMeasuredWidth() - container.getPaddingLeft() -
                container.getPaddingRight() - v.getMeasuredWidth());
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = createBuilder(getActivity());
        final ViewGroup container = (ViewGroup) inflateView(getActivity(), R.layout.dialog_browse_directory);
        final TextView path = container.findViewById(R.id.path);
        // Relies on the layout order: the second child of the root becomes the label set to the
        // ellipsis.
        final TextView move = (TextView) container.getChildAt(1);
        final String pathName;
        // Without a path the browser cannot start, so the missing argument is logged, the fragment
        // dismisses itself, and an empty dialog is still returned because onCreateDialog must
        // return one.
        if ((pathName = getArguments().getString(LocalizedStrings.bundlePath)) == null) {
            Logger.getInstance().logException(new Exception(LocalizedStrings.bundlePath + "\t" + pathName));
            dismiss();
            return new AlertDialog.Builder(getContext()).create();
        }
        final String title = getArguments().getString(LocalizedStrings.bundleTitle);
        final int requestCode = getArguments().getInt(LocalizedStrings.bundleCode);
        path.setText(pathName);
        path.setSelected(true);
        move.setText(getString(R.string.misc_ellipsis));
        final View v = container.findViewById(R.id.add);
        Logger.getInstance().log(DirectoryBrowserFragment.class.getSimpleName() + "_" + title + "_" + pathName + "_" + getArguments());
        container.post(() -> limitPathWidth(container, v, path));
        // Defaults to false when the caller did not ask for an unload confirmation.
        final boolean confirmUnload = getArguments().getBoolean(LocalizedStrings.bundleUnload, false);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final DialogOwner dialog = new NewFolderDialogFragment();
                dialog.showWithTarget(DirectoryBrowserFragment.this, getChildFragmentManager(), getString(R.string.tag_new_folder));
            }
        });
        DebugLog.logInfo("FR", getParentFragment() + "\t" + getParentFragment().getChildFragmentManager() + "\t" + getChildFragmentManager());
        builder
                .setTitle(title).setView(container)
                .setPositiveButton(getString(R.string.dialog_button_done), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Confirmation is needed only when the flag is set and the chosen folder
                        // differs from the workspace.
                        if (confirmUnload && !DirectoryNavigator.getCurrentPath().equals(ProjectProperties.workspace)) {
                            final ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
                            final Bundle args = new Bundle();
                            args.putString(LocalizedStrings.bundleTitle, getString(R.string.dialog_title_unload));
                            args.putString(LocalizedStrings.bundleMessage, getString(R.string.dialog_message_unload) +
                                    DirectoryNavigator.getCurrentPath() + getString(R.string.misc_point));
                            // The confirm dialog receives the chosen path under the unload key and
                            // the caller's request code, so it can report the same result later.
                            args.putString(LocalizedStrings.bundleUnload, DirectoryNavigator.getCurrentPath());
                            args.putInt(LocalizedStrings.bundleCode, requestCode);
                            confirmDialog.setArguments(args);
                            // The parent becomes the target only if it is a DialogOwner; otherwise
                            // null is passed.
                            confirmDialog.showWithTarget(getParentFragment() instanceof DialogOwner ? (DialogOwner) getParentFragment() : null,
                                    getParentFragment().getChildFragmentManager(), LocalizedStrings.bundleUnload);
                        } else {
                            // Without confirmation the parent gets the request code, result code 0
                            // and the path as the Intent action.
                            getParentFragment().onActivityResult(requestCode, 0, new Intent(DirectoryNavigator.getCurrentPath()));
                        }
                    }
                }).setNegativeButton(getString(R.string.dialog_button_cancel), null);
        // Called after the builder is configured; the returned listener is what onActivityResult
        // uses.
        listener = DirectoryNavigator.setupBrowser(container, pathName, this);
        return builder.create();
    }

    @Override
    public void onDialogResult(final DialogFragment fragment, final Object... param) { }

    @Override
    public void onDialogDismissed(final DialogFragment fragment) { }
}
