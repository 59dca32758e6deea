/*
 * Keeps an editor's text and cursor across view recreation without the framework's saved state.
 * dispatchSaveInstanceState stores a hash of the text and the selection end in the static
 * savedStates map under the instance id. A new view with the same id posts resetDelay, which takes
 * that entry, loads the text saved under the hash from ListenerRegistry, and then restores the
 * cursor.
 */
package com.zennotor.igneous.screen.main;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.zennotor.igneous.R;

import java.util.HashMap;
import java.util.Map;

import logging.Logger;

import core.ListenerRegistry;

public abstract class SelectionSavingEditText extends EditorScrollController {

    public static final Map<Integer, Bundle> savedStates = new HashMap<>();
    public SelectionSavingEditText(Context context, AttributeSet attributes) {
        super(context, attributes);

        this.setSaveEnabled(false);
        post(this::resetDelay);
    }

    private void restoreSelection(Bundle b){
        try {
            setSelection(b.getInt(getResources().getString(R.string.bundle_scroll) + getInstanceId()));
        }catch (Throwable e){
            Logger.getInstance().logException(e);
        }
    }
    private void resetDelay(){
        synchronized (this) {
            Bundle b = savedStates.remove(getInstanceId());
            if (b != null) {
                replaceText(ListenerRegistry.getSavedText(b.getInt(getResources().getString(R.string.bundle_text) + getInstanceId())));
                // Posted again so the cursor is set after the new text is in place; a saved offset
                // past the text's end makes setSelection throw, and that is only logged.
                post(() -> restoreSelection(b));
            }
        }
    }


    @Override
    public void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        super.dispatchSaveInstanceState(container);
        Bundle b = new Bundle();
        b.putInt(getResources().getString(R.string.bundle_text) + getInstanceId(), ListenerRegistry.hashText(getText()));
        b.putInt(getResources().getString(R.string.bundle_scroll) + getInstanceId(), getSelectionEnd());
        savedStates.put(getInstanceId(), b);
    }

    @Override
    public synchronized void replaceText(CharSequence s) {
        // Nulling the entry, rather than removing it, makes a pending resetDelay find null and
        // skip restoring over the text set here.
        if(savedStates.containsKey(getInstanceId()))
            savedStates.put(getInstanceId(), null);
        super.replaceText(s);
    }

}
