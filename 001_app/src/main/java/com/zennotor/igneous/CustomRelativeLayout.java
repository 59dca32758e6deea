/*
 * Relative layout that sizes child 1 as a sidebar and places child 3 to its right, so the child
 * order is required. The sidebar is screen width / 1.75, so 1080 px gives 617. Its width is
 * applied in a posted step, when the children exist. When layoutLocked is set, child 3 keeps its
 * normal position. The measured width is at least the screen width and the sidebar plus child 3's
 * width, so the layout can be wider than the screen.
 */
package com.zennotor.igneous;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class CustomRelativeLayout extends RelativeLayout {
    public boolean layoutLocked;
    public int screenWidth;
    public int sidebarWidth;

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        sidebarWidth =  (int) (screenWidth / 1.75f);
        post(this::applySidebarWidth);
    }

    private void applySidebarWidth() {
        getChildAt(1).getLayoutParams().width = sidebarWidth;
        getChildAt(1).requestLayout();

    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!layoutLocked) {
            View editor = getChildAt(3);
            editor.layout(sidebarWidth, editor.getTop(), sidebarWidth + editor.getWidth(), editor.getBottom());
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(Math.max(getMeasuredWidth(), Math.max(MeasureSpec.getSize(widthMeasureSpec), Math.max(screenWidth, sidebarWidth + getChildAt(3).getMeasuredWidth()))), getMeasuredHeight());
    }

}
