/*
 * Lays out its children as a plain LinearLayout would, then moves one child, picked by an XML
 * attribute read in the constructor (index 0 if absent), so that it ends at the right inner edge.
 */
package com.ixdavan.badgedtablayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import resources.StyleableIds;

public class CustomLinearLayout extends LinearLayout {

    public int childIndex = 0;

    public CustomLinearLayout(Context context2, AttributeSet attrs2) {
        super(context2, attrs2);
        TypedArray a2 = context2.getTheme().obtainStyledAttributes(attrs2, StyleableIds.extraAttrIds, 0, 0);
        if (a2.hasValue(StyleableIds.indexAltZero)) {
            childIndex = a2.getInt(StyleableIds.indexAltZero, 0);
        }
        a2.recycle();
    }

    @Override // android.view.ViewGroup
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // childIndex must name an existing child, or getChildAt returns null. Example: parent
        // width 300, child measured 100, padding 10 on each side gives shift 200, so the child
        // spans 210 to 290.
        View view = getChildAt(childIndex);
        int shift = getWidth() - view.getMeasuredWidth();
        view.layout(shift + getPaddingStart(), view.getTop(), (shift + view.getMeasuredWidth()) - getPaddingEnd(), view.getBottom());
    }
}
