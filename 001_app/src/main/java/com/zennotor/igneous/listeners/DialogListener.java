package com.zennotor.igneous.listeners;

import androidx.fragment.app.c_2;

import java.io.Serializable;

/**
 * Defines the interface for handling dialog-related events.
 * This interface extends {@link Serializable}.
 */
public interface DialogListener extends Serializable {

    /**
     * Called when a dialog is dismissed.
     *
     * @param fragment The dialog {@link c_2} that was dismissed.
     */
    void onDialogDismissed(c_2 fragment);

    /**
     * Called when a dialog returns a result.
     *
     * @param fragment The {@link c_2} that produced the result.
     * @param data An array of result data returned by the dialog.
     */
    void onDialogResult(c_2 fragment, Object... data);
}
