package com.ixdavan.badgedtablayout;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.tabs.TabLayout;

/**
 * A TabLayout whose tabs carry a count badge.
 */
public class BadgedTabLayout extends TabLayout {

    public BadgedTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the badge text of the tab at position; null removes the badge. Positions without a tab
     * are ignored.
     */
    public void setBadge(int position, String text) {
        Tab tab = getTabAt(position);
        if (tab == null) {
            return;
        }
        if (text == null) {
            tab.removeBadge();
        } else {
            tab.getOrCreateBadge().setNumber(Integer.parseInt(text));
        }
    }
}
