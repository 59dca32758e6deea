/*
 * Preference with only the constructor used when it is inflated from XML.
 */
package com.zennotor.igneous;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class CustomPreference extends Preference {


    public CustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
