/*
 * ImageView whose tint and visibility follow its own enabled flag: enabled icons are tinted with
 * the theme's eye color, disabled ones with the theme's disabled color, and disabled ones are
 * hidden unless `showWhenDisabled` is set.
 */
package com.zennotor.igneous;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class VisibilityIcon extends AppCompatImageView {
    public final int disabledColor;
    public final int enabledColor;
    /**
     * Kept apart from View's own enabled state; `isEnabled` reports this field.
     */
    public boolean enabled;
    public boolean showWhenDisabled;

    public VisibilityIcon(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedValue typedValue = new TypedValue();

        // One `TypedValue` is reused; each `data` is copied before the next resolve overwrites it.
        context.getTheme().resolveAttribute(R.attr.disabled, typedValue, true);
        disabledColor = typedValue.data;

        context.getTheme().resolveAttribute(R.attr.eyeColor, typedValue, true);
        enabledColor = typedValue.data;
    }

    public void setEnabledState(boolean enabled) {
        this.enabled = enabled;
        // MULTIPLY scales the drawable's colors by the chosen tint.
        setImageTintMode(PorterDuff.Mode.MULTIPLY);
        setImageTintList(ColorStateList.valueOf(enabled ? enabledColor : disabledColor));
        // VISIBLE when showWhenDisabled is true or the icon is enabled. GONE only when both are
        // false.
        setVisibility(showWhenDisabled || enabled ? View.VISIBLE : View.GONE);
    }

    public void setShowWhenDisabled(boolean showWhenDisabled) {
        // Takes effect only on the next `setEnabledState` call.
        this.showWhenDisabled = showWhenDisabled;
    }

    @Override
    public boolean isEnabled() {
        // Returns the flag set by `setEnabledState`, not the state set through `setEnabled`.
        return enabled;
    }
}
