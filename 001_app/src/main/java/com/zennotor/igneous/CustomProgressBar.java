/*
 * Progress bar whose updates animate according to Prefs.isAnimated() on Android N and later, where
 * the two-argument setProgress exists; older versions set the value directly.
 */
package com.zennotor.igneous;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import settings.Prefs;

public class CustomProgressBar extends ProgressBar {

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public synchronized void setProgress(int progress) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            super.setProgress(progress, Prefs.isAnimated());
        } else {
            super.setProgress(progress);
        }
    }
}
