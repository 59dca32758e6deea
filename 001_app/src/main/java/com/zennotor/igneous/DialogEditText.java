/*
 * A single-line text field for dialog input that validates each edit and drives the dialog's
 * positive button. watchInput registers a TextWatcher whose onTextChanged hands the current text
 * to updateButtonState. updateButtonState runs the ErrorCheckService, shows its message in the
 * given TextView, and enables or disables the AlertDialog's positive button. Pressing the
 * keyboard's Done action also shows the current text in a short toast.
 */
package com.zennotor.igneous;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;

import app.io.ToastUtils;

import com.zennotor.igneous.service.ErrorCheckService;
import com.zennotor.igneous.service.GroupErrorCheckService;

import validation.ValidationResult;

public class DialogEditText extends AppCompatEditText
{
    public DialogEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setMaxLines(1);
        setSingleLine();
        setInputType(InputType.TYPE_CLASS_TEXT);
        setOnEditorActionListener(new OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    ToastUtils.showToast(getContext(),getText().toString(),Toast.LENGTH_SHORT);
                }
                // Returning false leaves the action unconsumed, so the platform's default handling
                // for it still runs after the toast.
                return false;
            }
        });
    }

    /**
     * Returns early when dialog.getDialog() is null. Otherwise a validation message or a group error
     * always disables the button; failing those, the button is enabled only when text is present
     * and disabled again when the text is empty.
     */
    public void updateButtonState(final DialogFragment dialog, CharSequence source, final TextView t1, final ErrorCheckService sd, int appState)
    {
        if(dialog.getDialog() == null)return;
        int length = source.length();
        // The cast throws unless getDialog() returns an AlertDialog.
        Button button = ((AlertDialog)dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        // The state is read before validation so the later branches can leave a button that is
        // already correct untouched; with no message, no group error and text "ab", a disabled
        // button is enabled, while an enabled one stays as it is.
        boolean buttonIsEnabled = button.isEnabled();
        // A group check is given appState before check() runs, and its hasError() is read after
        // it.
        if(sd instanceof GroupErrorCheckService)
            ((GroupErrorCheckService)sd).setSelectedIndex(appState);
        ValidationResult validationResult = sd.check(source.toString());
        t1.setText(validationResult.getMessage());
        boolean hasErrors = (sd instanceof GroupErrorCheckService && ((GroupErrorCheckService)sd).hasError());
        if(validationResult.getMessage().length() > 0 || hasErrors)
        {
            button.setEnabled(false);
        }
        else if(!buttonIsEnabled && length > 0)
        {
            button.setEnabled(true);
        }
        else if(buttonIsEnabled && length == 0)
        {
            button.setEnabled(false);
        }
    }

    public void watchInput(final DialogFragment dialog, final TextView textView, final ErrorCheckService sd, final int appState)
    {
        addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                // The CharSequence passed here is the field's whole text after the edit, so
                // validation always sees the complete input.
                updateButtonState(dialog,charSequence,textView,sd,appState);
            }

            @Override
            public void afterTextChanged(Editable editable)
            {

            }
        });
    }
}
