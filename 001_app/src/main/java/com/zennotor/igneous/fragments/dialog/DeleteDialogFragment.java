/*
 * Asks the user to confirm deleting one or more paths taken from the arguments and, on confirm,
 * passes the path array to the host's DialogListener.
 */
package com.zennotor.igneous.fragments.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.zennotor.igneous.R;
import com.zennotor.igneous.listeners.DialogListener;

import dialogs.DialogOwner;

public class DeleteDialogFragment extends DialogOwner {
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement DialogListener; otherwise attaching fails with a
        // ClassCastException naming the context.
        try {
            dialogListener = (DialogListener) context;
        } catch (ClassCastException ignored) {
            throw new ClassCastException(context.toString() + getString(R.string.message_exception_dialog_listener));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = createDialogBuilder(getActivity());
        Object obj = getArguments().get(getString(R.string.bundle_path));
        // The path argument may be one String or a String array; a single one is wrapped so the
        // rest handles only arrays.
        String[] path = obj instanceof String ? new String[]{(String) obj} : (String[]) obj;

        builder
                .setTitle(getString(R.string.dialog_title_delete))
                .setMessage(getString(R.string.dialog_message_delete).replace("%r", path.length > 1 ? "s" : ""))
                .setPositiveButton(getString(R.string.button_delete), (dialog, id) -> confirmDelete(path, dialog, id))
                .setNegativeButton(getString(R.string.dialog_button_cancel), null);

        return builder.create();
    }

    private void confirmDelete(String[] path, DialogInterface dialog, int id) {
        dialogListener.onDialogResult(this, path);
    }
}
