/*
 * Drawer layout that does not intercept a touch landing on a horizontal scroll view that can still
 * scroll right, so the swipe scrolls that view instead of moving the drawer.
 */
package com.zennotor.igneous;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import androidx.drawerlayout.widget.DrawerLayout;

public class CustomDrawerLayout extends DrawerLayout {

	public int interceptChildId =R.id.horizontal_scroll_view;

	public CustomDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		// An id of zero or less turns off the scroll-view check.
		if (interceptChildId > 0)
		{
			HorizontalScrollView child = findViewById(interceptChildId);
			if (child!=null)
			{
				Rect rect = new Rect();
				child.getHitRect(rect);
				if (child.canScrollHorizontally(1)&&
					rect.contains((int)event.getX(), (int)event.getY()))
				{
					return false;

				}

			}
		}
		// Any exception from the drawer's own interception is caught and treated as not
		// intercepting.
		try
		{
			return super.onInterceptTouchEvent(event);
		}
		catch (Exception e) { }
		return false;
	}

	public void setInterceptTouchEventChildId(int interceptChildId) {
		this.interceptChildId = interceptChildId;
	}
}
