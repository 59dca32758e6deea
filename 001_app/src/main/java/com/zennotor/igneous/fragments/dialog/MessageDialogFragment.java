/*
 * Shows a titled message with clickable links and a dismiss button; dismissing reports the id from
 * the arguments to the host when the host implements DialogListener. An optional show callback is
 * fetched from ListenerRegistry by the key in the arguments and attached to the dialog.
 */
package com.zennotor.igneous.fragments.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zennotor.igneous.R;
import com.zennotor.igneous.listeners.DialogListener;

import dialogs.DialogOwner;

import java.io.Serializable;

import core.ListenerRegistry;

public class MessageDialogFragment extends DialogOwner {

    public interface OnShowListener extends Serializable {
        void onShow(DialogInterface dialog);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that is not a DialogListener is allowed; dismissing then reports nothing.
        if (context instanceof DialogListener) {
            dialogListener = (DialogListener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        AlertDialog.Builder builder = DialogOwner.createBuilder(getActivity());
        View view = DialogOwner.inflate(getActivity(), R.layout.dialog_message);
        TextView message = view.findViewById(R.id.message);
        final String title = getArguments().getString(getString(R.string.bundle_title));
        message.setText(getArguments().getCharSequence(getString(R.string.bundle_message)));
        // Lets links inside the message text respond to taps.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        final int id = getArguments().getInt(getString(R.string.bundle_id));
        // Null when the arguments hold no listener key or the registry has no entry for it.
        MessageDialogFragment.OnShowListener listener = (MessageDialogFragment.OnShowListener)
                ListenerRegistry.get(getArguments().getInt(getString(R.string.bundle_listener)));
        builder.setTitle(title).setView(view).setPositiveButton(getString(R.string.dialog_button_dismiss),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (dialogListener != null) {
                    dialogListener.onDialogResult(MessageDialogFragment.this, id);
                }
            }
        });
        Dialog dialog = builder.create();
        if (listener != null) {
            dialog.setOnShowListener((dialogInterface) -> listener.onShow(dialogInterface));
            // Removing the key means a recreated dialog does not look the listener up again and
            // shows without it.
            getArguments().remove(getString(R.string.bundle_listener));
        }
        return dialog;
    }

}
