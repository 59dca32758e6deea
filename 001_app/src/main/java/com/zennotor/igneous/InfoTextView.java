/*
 * Single-line text view in the theme's errorColor at 16sp whose overflowing text scrolls as an
 * endless marquee.
 */
package com.zennotor.igneous;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class InfoTextView extends TextView
{
    public InfoTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(-1);
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.errorColor, typedValue, true);
        setTextColor(typedValue.data);
        setTextSize(16.0f);
        // A marquee only runs on a selected view, so this starts scrolling without focus.
        setSelected(true);
    }
}
