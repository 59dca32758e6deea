/*
 * Reads the android:theme attribute from the XML when the preference is built and keeps it in
 * themeResourceId, or -1 when the attribute is absent.
 */
package com.zennotor.igneous.screen.main;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

class CustomEditTextPreference extends EditTextPreference {

    public CustomEditTextPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray array = context.obtainStyledAttributes(attributeSet, new int[]{android.R.attr.theme});
        themeResourceId = array.getResourceId(0, -1);
        array.recycle();
    }

    public final int themeResourceId;

}
