/*
 * Numeric preference dialog that enables OK only while the typed text parses to a value allowed
 * for the preference's key. onCreateDialogView inflates the themed layout and attaches a text
 * watcher that rechecks the text on each edit, and onCreateDialog sets the starting state when the
 * dialog is shown. Both paths run the text through parseOrInvalid and then isValidValue, where
 * true means the value is rejected and OK stays disabled.
 */
package com.zennotor.igneous.screen.main;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.io.LocalizedStrings;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;

import android.view.ContextThemeWrapper;

public class CustomEditTextPreferenceDialog extends androidx.preference.EditTextPreferenceDialogFragmentCompat {
    public View dialogView;

    /**
     * Returns true for a rejected value. Fractions are truncated first: for the text size keys "9"
     * gives 9 and is rejected, while "12.7" gives 12 and is accepted. Tab size allows 4 to 16,
     * autocomplete delay allows up to 5000, and the console limit accepts 0 or 500 and up. Keys
     * not listed accept any value from 0 to Integer.MAX_VALUE.
     */
    public final boolean isValidValue(double val){
        if(val > Integer.MAX_VALUE){
            return true;
        }
        int v = (int)val;
        String key = getPreference().getKey();
        if(v < 0){
            return true;
        }else if((key.equals(LocalizedStrings.textSizePref) || key.equals(BaseActivity.appContext.getString(R.string.pref_text_size_console))) && (v < 10 || v > 50)){
                return true;
        }else if(key.equals(LocalizedStrings.tabSizePref) && (v < 4 || v > 16)){
            return true;
        }else if(key.equals(LocalizedStrings.autocompleteDelayPref) && v > 5000){
            return true;
        }else return key.equals(getString(R.string.pref_console_limit)) && v != 0 && v < 500;
    }
    public static boolean isValidFor(CustomEditTextPreferenceDialog dialog,double val){
        return dialog.isValidValue(val);
    }
    /**
     * Unparsable text maps to -1, which isValidValue rejects as negative, so a lone "-" or "."
     * keeps OK disabled.
     */
    private static double parseOrInvalid(String s){
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Runs once as the dialog shows, so starting text that is out of range leaves OK disabled
     * before any edit.
     */
    private void updateOkButton(EditText editText, AlertDialog dialog, DialogInterface dialogInterface){
        if(editText.length() == 0){
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }
        else if(isValidValue(parseOrInvalid(editText.getText().toString()))){
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }else{
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        }
    }
    public static CustomEditTextPreferenceDialog newInstance(String key) {
        final CustomEditTextPreferenceDialog fragment =
                new CustomEditTextPreferenceDialog();
        // getPreference() finds its preference through this "key" argument, so the name must stay
        // as it is.
        final Bundle b = new Bundle(1);
        b.putString("key", key);
        fragment.setArguments(b);
        return fragment;
    }
    @Override
    public View onCreateDialogView(Context context) {
        int theme = 0;
        if(getPreference() instanceof CustomEditTextPreference){
            theme = ((CustomEditTextPreference)getPreference()).themeResourceId;
        }
        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, theme);
        dialogView = View.inflate(wrapper, getPreference().getDialogLayoutResource(), null);
        EditText editText = dialogView.findViewById(android.R.id.edit);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The button is only touched when getDialog() is non-null.
                if(getDialog() != null){
                    String s = editText.getText().toString();
                    if(!s.isEmpty() && !isValidFor(CustomEditTextPreferenceDialog.this, parseOrInvalid(s))){
                        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                    else {
                        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        return dialogView;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        AlertDialog dialog = (AlertDialog) super.onCreateDialog(savedInstanceState);
        // dialogView is already set here, because super.onCreateDialog builds its content view
        // through onCreateDialogView.
        EditText editText = dialogView.findViewById(android.R.id.edit);
        dialog.setOnShowListener(dialogInterface -> {updateOkButton(editText, dialog, dialogInterface);
        });
        return dialog;
    }
}
