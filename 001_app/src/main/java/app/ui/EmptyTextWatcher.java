/*
 * Supplies empty beforeTextChanged and afterTextChanged bodies, so a subclass only implements
 * onTextChanged.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A {@link TextWatcher} simplifier.
 */
public abstract class EmptyTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void afterTextChanged(final Editable s) {
    }
}
