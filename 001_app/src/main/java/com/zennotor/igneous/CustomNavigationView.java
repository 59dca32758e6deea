/*
 * Navigation view that, after the first posted run, sets the header view's height to the theme's
 * action bar size plus 24dp. The attribute array stays open until that run, which recycles it.
 */
package com.zennotor.igneous;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.navigation.NavigationView;

public class CustomNavigationView extends NavigationView {

	public CustomNavigationView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		final TypedArray aa = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.actionBarSize });

		post(new Runnable() {

				@Override
				public void run()
				{
					View v = findViewById(R.id.nav_header);
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					// The default of -1 applies if the attribute is missing. For example, 168px at
					// density 3 gives 168 + 72 + 0.5, which truncates to 240.
					lp.height = (int)(aa.getDimension(0, -1) + getResources().getDisplayMetrics().density * 24 + 0.5f);
					v.requestLayout();
					aa.recycle();
				}
			});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent p1)
	{
		return super.onInterceptTouchEvent(p1);

	}
}
