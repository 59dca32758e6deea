package com.zennotor.igneous.listeners;

import androidx.fragment.app.DialogFragment;

import java.io.Serializable;

/**
 * Defines the interface for handling dialog-related events.
 * This interface extends {@link Serializable}.
 */
public interface DialogListener extends Serializable {

    /**
     * Called when a dialog is dismissed.
     *
     * @param fragment The dialog {@link DialogFragment} that was dismissed.
     */
    void onDialogDismissed(DialogFragment fragment);

    /**
     * Called when a dialog returns a result.
     *
     * @param fragment The {@link DialogFragment} that produced the result.
     * @param data An array of result data returned by the dialog.
     */
    void onDialogResult(DialogFragment fragment, Object... data);
}
