/*
 * TextView that puts a "Path:\t" label in front of all text it is given and strips those six
 * characters again in getText, so callers get back what they set.
 */
package com.zennotor.igneous.fragments.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {
    public CustomTextView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    // Returns the text without the "Path:\t" prefix added in setText
    @Override
    public CharSequence getText() {
        return super.getText().toString().substring(6);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText("Path:\t" + text, type);
    }
}
