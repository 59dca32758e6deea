package com.zennotor.igneous.screen.main;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

/**
 * <p>
 * ReadOnlyEditText is a {@link SelectionSavingEditText} that supports an editable/non-editable
 * state via {@link #setEditable(boolean)}.
 * </p>
 * <p>
 * When not editable, a {@link InputFilter} is applied that rejects any input (returns an empty string),
 * key presses are ignored in {@link #onKeyDown(int, KeyEvent)} and the {@code cut} and {@code paste}
 * actions are removed via a custom {@link android.view.ActionMode.Callback}.
 * </p>
 */
public abstract class ReadOnlyEditText  extends SelectionSavingEditText {
    /**
     * Starts editable. While false, keys are dropped and the selection menu loses cut and paste.
     */
    public boolean editable = true;

    public ReadOnlyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                mode.setTitle("");
                mode.setCustomView(null);
                // Returning true reports that the menu was changed. Editable mode returns false,
                // meaning nothing changed.
                if (!editable) {
                    menu.removeItem(android.R.id.cut);
                    menu.removeItem(android.R.id.paste);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;

            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
    }

    /**
     * With required false, only the flag and soft-keyboard behaviour change and the current
     * filters stay. With required true, the whole filter array is replaced: an empty array when
     * editable, or one filter that turns any inserted text into "".
     */
    public synchronized void applyEditable(boolean isEditable, boolean required) {
        editable = isEditable;
        if (required) {
            InputFilter[] filters = isEditable
                    ? new InputFilter[] {}
                    : new InputFilter[] {(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) -> ""};
            setFilters(filters);
        }
        // The soft keyboard opens on focus only while editable.
        setShowSoftInputOnFocus(editable);
    }

    @Override
    public synchronized boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false leaves the key unconsumed, so other handlers still see it.
        if (!editable) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    public synchronized void setEditable(boolean editable) {
        applyEditable(editable, true);
    }
}
