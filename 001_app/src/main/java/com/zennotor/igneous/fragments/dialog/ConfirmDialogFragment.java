/*
 * Builds a confirmation dialog from its arguments bundle: title, message, button labels (with
 * confirm and dismiss defaults), an optional intent, an action, an args string, and request and
 * result codes. With a positive delay, the confirm button starts disabled. A background thread
 * then re-enables it through a Handler created in onCreateDialog once the delay passes, unless the
 * view is destroyed first. Confirming builds an intent and gives it to the parent fragment's
 * onActivityResult or, with no parent, passes only args to the DialogListener.
 */
package com.zennotor.igneous.fragments.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.zennotor.igneous.R;
import com.zennotor.igneous.listeners.DialogListener;

import dialogs.DialogOwner;

public class ConfirmDialogFragment extends DialogOwner {
    public Handler handler;
    /**
     * Set when the view goes away; both the waiting thread and the posted enable check it, so a
     * late timer leaves the old button alone.
     */
    public boolean destroyed;

    private void enableButton(Button button) {
        if (!destroyed)
            button.setEnabled(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that is not a DialogListener is accepted here; dialogListener then stays
        // unset, and deliverResult sends nothing without a parent fragment.
        if (context instanceof DialogListener)
            try {
                dialogListener = (DialogListener) context;
            } catch (ClassCastException ignored) {
                throw new ClassCastException(context.toString() + getString(R.string.message_exception_dialog_listener));
            }
    }

    @Override
    public synchronized void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        // Clearing the handler stops delayEnable from posting once the view is gone.
        handler = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        handler = new Handler();
        String title = getArguments().getString(getString(R.string.bundle_title));
        String message = getArguments().getString(getString(R.string.bundle_message));
        String intentAction = getArguments().getString(getString(R.string.bundle_confirm));
        String positive = getArguments().getString(getString(R.string.bundle_button_positive), getString(R.string.dialog_button_confirm));
        String negative = getArguments().getString(getString(R.string.bundle_button_negative), getString(R.string.dialog_button_dismiss));
        String args = getArguments().getString(getString(R.string.bundle_args));
        // Missing int keys read as 0, so without a delay there is no countdown and both codes
        // default to 0.
        int delay = getArguments().getInt(getString(R.string.bundle_delay));
        int requestCode = getArguments().getInt(getString(R.string.bundle_code));
        int resultCode = getArguments().getInt(getString(R.string.bundle_result));
        Intent _intent = getArguments().getParcelable(getString(R.string.bundle_intent));

        builder
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, (dialog, id) -> deliverResult(_intent, intentAction, args, requestCode, resultCode, dialog, id))
                .setNegativeButton(negative, null);
        AlertDialog dialog = builder.create();

        // The button only exists after the dialog is shown, so the countdown starts from the show
        // listener.
        if (delay > 0)
            dialog.setOnShowListener((_dialog) -> startCountdown(dialog, delay, _dialog));
        return dialog;
    }

    private void startCountdown(AlertDialog dialog, int delay, DialogInterface _dialog) {
        // -1 is DialogInterface.BUTTON_POSITIVE, the confirm button.
        Button button = dialog.getButton(-1);
        if (button != null) {
            button.setEnabled(false);
            // The wait runs on its own thread so the main thread keeps handling the UI.
            new Thread(() -> delayEnable(delay, button)).start();
        }
    }

    private void delayEnable(int delay, Button button) {
        try {
            // The delay is in milliseconds, so 3000 keeps confirm disabled for about three
            // seconds; an interrupt just ends the wait early.
            Thread.sleep(delay);
        } catch (InterruptedException ignored) {}

        if (!destroyed) {
            // Local copy, the field may be cleared concurrently in onDestroyView()
            Handler handler = this.handler;
            if (handler != null)
                handler.post(() -> enableButton(button));
        }
    }

    private void deliverResult(Intent _intent, String intentAction, String args, int requestCode, int resultCode, DialogInterface dialogInterface, int i) {
        // With no intent argument a new one is made from the action; a given intent is reused with
        // its action overwritten, so either way it carries intentAction and args.
        Intent intent = _intent == null ? new Intent(intentAction) : _intent;
        if (_intent != null) intent.setAction(intentAction);
        intent.putExtra(getString(R.string.bundle_args), args);
        // The full intent with both codes goes to getParentFragment() when it is non-null. Otherwise only args
        // reaches dialogListener, if one is set.
        if (getParentFragment() != null)
            getParentFragment().onActivityResult(requestCode, resultCode, intent);
        else if (dialogListener != null)
            dialogListener.onDialogResult(this, args);
    }
}
