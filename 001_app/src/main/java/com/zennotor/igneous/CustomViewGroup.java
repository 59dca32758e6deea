/*
 * After the first layout pass, a posted step reads the measured sizes of sibling views and sets
 * their margins. The navigation panel spans from the bottom of the tabs to above the bottom bar.
 * The title is centered over the tab strip and the panel. The tabs, the editor and the bottom
 * sheet are pushed right by the panel width. The casts require each view's parent to be the layout
 * type named in that line. The bottom margin is kept so applyBottomMargin and clearBottomMargin
 * can switch it later; they change the params without requesting a layout.
 */
package com.zennotor.igneous;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class CustomViewGroup extends FrameLayout {

    public View navigationView;
    public int navigationBottomMargin;

    public CustomViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);

        post(new Runnable() {
            @Override
            public void run() {
                var e = findViewById(R.id.editor);
                var navBottom = findViewById(R.id.nav_bottom);
                var tabs = findViewById(R.id.tabLayout);
                var symbolToolbar = findViewById(R.id.symbol_toolbar);
                var bottomSheetContainer = findViewById(R.id.containerBottomSheetDialog);
                var title = findViewById(R.id.navigation_title);
                navigationView = findViewById(R.id.navigation_wide);
                // Title top is the tab strip's middle below the toolbar, minus half the title:
                // tabs 48, toolbar bottom 56 and title 20 give 24 + 56 - 10 = 70. Likewise a
                // 200-wide panel and an 80-wide title give a left margin of 60.
                int editorOffset = tabs.getHeight();
                int symbolOffset = findViewById(R.id.toolbar).getBottom();
                ((FrameLayout.LayoutParams) navigationView.getLayoutParams()).topMargin = tabs.getBottom();
                ((FrameLayout.LayoutParams) navigationView.getLayoutParams()).bottomMargin = navigationBottomMargin = navBottom.getMeasuredHeight();

                ((FrameLayout.LayoutParams) title.getLayoutParams()).topMargin = editorOffset / 2 + symbolOffset - title.getHeight() / 2;
                ((FrameLayout.LayoutParams) title.getLayoutParams()).leftMargin = navigationView.getWidth() / 2 - title.getWidth() / 2;
                ((LinearLayout.LayoutParams) tabs.getLayoutParams()).leftMargin = navigationView.getMeasuredWidth();
                ((RelativeLayout.LayoutParams) e.getLayoutParams()).leftMargin = navigationView.getMeasuredWidth();
                ((RelativeLayout.LayoutParams) bottomSheetContainer.getLayoutParams()).leftMargin = navigationView.getMeasuredWidth();
            }
        });
    }

    public void applyBottomMargin() {
        if (navigationView != null && navigationView.getLayoutParams() != null) {
            ((FrameLayout.LayoutParams) navigationView.getLayoutParams()).bottomMargin = navigationBottomMargin;
        }
    }

    public void clearBottomMargin() {
        if (navigationView != null && navigationView.getLayoutParams() != null) {
            ((FrameLayout.LayoutParams) navigationView.getLayoutParams()).bottomMargin = 0;
        }
    }


}
