/*
 * Shows a browsable list of a directory's contents and a button that opens a new-folder dialog.
 * The start path and title come from the arguments; without a path the dialog logs the problem,
 * dismisses itself and returns an empty dialog. The DialogListener is looked up in
 * ListenerRegistry by an int id from the arguments. DirectoryNavigator.setupBrowser fills the list
 * using this fragment, and returnSelection sends the chosen item back to the result target.
 */
package com.zennotor.igneous.fragments.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import dialogs.DialogOwner;

import com.zennotor.igneous.DirectoryNavigator;
import com.zennotor.igneous.R;
import com.zennotor.igneous.listeners.DialogListener;

import core.ListenerRegistry;

import app.io.LocalizedStrings;

import logging.Logger;

public class FileBrowserFragment extends DialogOwner {

    public static void adjustPathWidth(ViewGroup root, View root2, TextView path) {
        // calculate the maximum allowed width for the path, leaving room for the add button
        path.setMaxWidth(root.getMeasuredWidth() - root.getPaddingLeft() - root.getPaddingRight() - root2.getMeasuredWidth());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = createBuilder(getActivity());
        ViewGroup root = (ViewGroup) inflateView(getActivity(), R.layout.dialog_browse_directory);

        TextView path = root.findViewById(R.id.path);
        // The ellipsis view is found by position as the root's second child, not by id.
        TextView dots = (TextView) root.getChildAt(1);

        String panelPath = getArguments().getString(LocalizedStrings.bundlePath);

        if (panelPath == null) {
            Logger.getInstance().error(new Exception(LocalizedStrings.bundlePath + "\t" + panelPath));
            dismiss();
            // onCreateDialog has to return a dialog, so an empty one is built here after
            // dismissing.
            return new AlertDialog.Builder(getContext()).show();
        }

        final String title = getArguments().getString(LocalizedStrings.bundleTitle);

        path.setText(panelPath);
        path.setSelected(true);
        dots.setText(getString(R.string.misc_ellipsis));

        final View addButton = root.findViewById(R.id.add);

        // limit the width of the path
        // delayed because addButton width is 0 before it gets laid out
        root.post(() -> adjustPathWidth(root, addButton, path));

        // get the button used to create a new folder, the plus button
        addButton.setOnClickListener(this::onAddFolderClick);

        // The listener is not passed directly; the arguments hold an id that ListenerRegistry
        // resolves.
        dialogListener = (DialogListener) ListenerRegistry.get(getArguments().getInt(getString(R.string.bundle_listener)));

        builder
                .setTitle(title)
                .setView(root)
                .setNegativeButton(getString(R.string.dialog_button_dismiss), null);

        // create the list of files / directories
        DirectoryNavigator.setupBrowser(root, panelPath, this);

        return builder.create();

    }

    private void onAddFolderClick(View v) {
        new DirectoryBrowserFragment.NewFolderDialogFragment().show(this, getFragmentManager(), getString(R.string.tag_new_folder));
    }

    public void returnSelection(String selectedItem) {
        // Uses request code 0 and RESULT_CANCELED, with the selection as the Intent action;
        // ExportDialogFragment's handler checks only the request code.
        getResultTarget().onActivityResult(0, Activity.RESULT_CANCELED, new Intent(selectedItem));
        dismiss();
    }
}
