/*
 * Lays out a frame layout whose behaviour depends on an integer mode read from the first theme
 * attribute. In modes 1 and 3, child 2 is placed centred just above the toolbar (child 1) once an
 * ad has loaded. In mode 3, editor input sets scrollPending, and the next onLayout scrolls the
 * ScrollView so the cursor line sits above that banner or the toolbar. In mode 2, child 0 keeps
 * its current position, clamped to the padded area. onMeasure's height rule depends on
 * parentHeight set by setParentHeight.
 */
package com.zennotor.igneous;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import app.io.DebugLog;
import app.ui.Attrs;

public class CustomBottomFrameLayout extends FrameLayout {
	public final Rect contentRect = new Rect();
	public final Rect childRect = new Rect();
	public ScrollView scrollView;
	public CustomOutputEditText editor;
	public final int layoutMode;
	/**
	 * Set by editor input and consumed by the next onLayout, which scrolls once and then clears
	 * it.
	 */
	public boolean scrollPending;
	/**
	 * True when the last input moved the selection start, so the cursor check follows the start
	 * instead of the end.
	 */
	public boolean selectionStartMode;
	public boolean allowPartialScroll;
	public boolean adLoaded;

	public boolean inputReceived;
	public RelativeLayout toolbar;
	public AdView adView;
	public int parentHeight;
	public int leftInset;
	public int rightInset;

	public CustomBottomFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, Attrs.themeAttrs);
		layoutMode = a.getInt(0, 0);
		a.recycle();
	}

	/**
	 * statusBar is the layout's y of the edge that covers the editor. The bottom of the cursor
	 * line, plus editor top padding and toolbar height, is compared with that edge plus scrollY.
	 * It scrolls by the gap only if at least one full line is hidden, unless allowPartialScroll is
	 * set. For example, bottom 900, edge 850 and line height 40 give 850 <= 860, so it scrolls by
	 * 50; with an edge of 870 it does not scroll. toolbar is assigned only in mode 3.
	 */
	public void keepCursorVisible(int statusBar) {
		if (scrollView != null) if (editor != null) {

			EditText editText = editor;
			Layout layout = editText.getLayout();
			if (layout!=null) {
				int pos = layout.getLineForOffset(selectionStartMode?editor.getSelectionStart():editor.getSelectionEnd());
				int bot_lim = layout.getLineBottom(pos);
				bot_lim += editor.getPaddingTop() + toolbar.getHeight();

				int v_pos = statusBar + scrollView.getScrollY();

				if(v_pos < bot_lim) {
					if(v_pos <= bot_lim-editor.getLineHeight()||allowPartialScroll) {
						final int dist = bot_lim - v_pos;
						scrollView.scrollBy(0, dist);
					}
				}

				DebugLog.logInfo("SC", bot_lim+"\t"+v_pos+"\t"+scrollView.getScrollY());
			}
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();

		if(layoutMode == 3 || layoutMode == 1) {
			adView = findViewById(R.id.adView);
			adView.setAdListener(new AdListener() {

				@Override
				public void onAdFailedToLoad(LoadAdError error) {
					// A failed load makes onLayout skip placing the banner.
					adLoaded = false;
				}

				@Override
				public void onAdLoaded() {
					// Layout is requested on the first successful load, or whenever the ad view is
					// GONE; repeat loads for a visible ad return without relayout.
					boolean oldLoaded = adLoaded;
					adLoaded = true;
					if (adView.getVisibility() != GONE&&oldLoaded) {
						return;
					}
					requestLayout();
				}
			});
		}

		if(layoutMode == 3) {
			scrollView = findViewById(R.id.scroll);
			editor = findViewById(R.id.core);
			toolbar = findViewById(R.id.toolbar);
			
			// Mode 3 only: any input or selection change schedules a cursor scroll for the next
			// layout pass.
			editor.setInputListener(new CustomOutputEditText.InputSelectionListener() {
				@Override
				public void onInputSelectionChanged(int removed, int added, boolean selection_start_changed) {
					scrollPending = true;
					inputReceived = true;
					
					selectionStartMode = selection_start_changed;
				}
			});
		}
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {

		final int count = getChildCount();

		final int parentLeft = getPaddingLeft();
		final int parentRight = (right - left) - getPaddingRight();

		final int parentLeftWithPadding = parentLeft+leftInset;
		final int parentRightWithPadding = parentRight-rightInset;

		final int parentTop = getPaddingTop();
		final int parentBottom = (bottom - top) - getPaddingBottom();
		for (int i= 0; i<count; i++)
		{
			final View child = getChildAt(i);

			// In mode 3, child 2 enters this block even when GONE, so the cursor scroll below
			// still runs without the banner.
			if (child.getVisibility() != View.GONE || i == 2 && layoutMode == 3)
			{
				final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
				final int width = child.getMeasuredWidth();
				final int height = child.getMeasuredHeight();

				final float childLeft = child.getX();
				final float childTop = child.getY();
				// The padded area, shifted by the side insets and each child's margins, that every
				// placement is clamped to.
				contentRect.set(parentLeftWithPadding+lp.leftMargin,parentTop+lp.topMargin,parentRightWithPadding-lp.rightMargin,parentBottom-lp.bottomMargin);

				// Keeps the child's existing left and top and trims its measured size to fit the
				// padded area.
				if (layoutMode == 2 && i == 0)
				{
					childRect.left = child.getLeft();
					childRect.right = childRect.left+width;

					if (childRect.left < contentRect.left) childRect.left = contentRect.left;
					if (childRect.right > contentRect.right) childRect.right = contentRect.right;

					childRect.top = child.getTop();
					childRect.bottom = childRect.top+height;

					if (childRect.top < contentRect.top) childRect.top = contentRect.top;
					if (childRect.bottom > contentRect.bottom) childRect.bottom = contentRect.bottom;
				}
				else if (!(layoutMode == 1||layoutMode == 3) || i != 2)
				{
					// Other children are placed by their gravity within the padded area, as in a
					// plain FrameLayout.
					Gravity.apply(lp.gravity, width, height, contentRect, childRect);
				}
				else
				{
					View toolbar = getChildAt(1);
					// Without a loaded ad, the cursor is kept above the toolbar's top, and
					// onLayout returns at once, so children after index 2 are not placed in this
					// pass.
					if(child.getVisibility() == View.GONE||!adLoaded) {
						if (scrollPending) keepCursorVisible(toolbar.getTop());
						scrollPending = false;
						return;
					}
					
					// Centres the banner horizontally, for example a padded width of 1080 and a
					// banner width of 320 give a left edge 380 past the padded left.
					childRect.left = contentRect.left + (contentRect.width() - width)/2;
					childRect.right = childRect.left+width;
					
					if (childRect.left < contentRect.left) childRect.left = contentRect.left;
					if (childRect.right > contentRect.right) childRect.right = contentRect.right;
					
					// The banner's bottom meets the toolbar's top when the toolbar is VISIBLE, and
					// otherwise its bottom.
					childRect.top = (toolbar.getVisibility()==View.VISIBLE?toolbar.getTop():toolbar.getBottom())-height;
					childRect.bottom = childRect.top+height;

					if (childRect.top < contentRect.top) childRect.top = contentRect.top;
					if (childRect.bottom > contentRect.bottom) childRect.bottom = contentRect.bottom;
					
					if (scrollPending) keepCursorVisible(childRect.top);
					
					scrollPending = false;
				}
				
				child.layout(childRect.left, childRect.top, childRect.right, childRect.bottom);
			}
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int maxWidth = 0;
		int maxHeight = 0;
		int childState = 0;

		// Both insets are reset on every measure pass, and nothing in this pass sets them again
		// before they are added to the width.
		leftInset = 0;
		rightInset = 0;
		int count = getChildCount();

		for (int i = 0; i < count; i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() != GONE)
			{
				measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
				maxWidth = Math.max(maxWidth,
					child.getMeasuredWidth()+lp.leftMargin+lp.rightMargin);

				// Child 0, and every child in mode 2, can only raise the height. Other children
				// raise it when the height spec size equals parentHeight; otherwise Math.min can
				// lower it, for example child 0 at 1200 and child 1 at 150 give 150.
				if(layoutMode == 2 || i == 0) {
					maxHeight = Math.max(maxHeight,
						child.getMeasuredHeight()+lp.topMargin+lp.bottomMargin);
				} else {

					if(MeasureSpec.getSize(heightMeasureSpec) == parentHeight) {
						maxHeight = Math.max(maxHeight,
							child.getMeasuredHeight()+lp.topMargin+lp.bottomMargin);
					} else {
						maxHeight = Math.min(maxHeight,
							child.getMeasuredHeight()+lp.topMargin+lp.bottomMargin);
					}
					
				}
				childState = combineMeasuredStates(childState, child.getMeasuredState());
			}
		}

		// Add in our insets
		maxWidth += leftInset+rightInset;
		// The suggested minimum height is the floor, even when Math.min above brought the height
		// down.
		maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());

		// Check against our minimum width
		maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());
		setMeasuredDimension(resolveSizeAndState(maxWidth, widthMeasureSpec, childState),
							 resolveSizeAndState(maxHeight, heightMeasureSpec, childState << View.MEASURED_HEIGHT_STATE_SHIFT));
	}

	/**
	 * Compared with the height spec size in onMeasure to choose between the max and min rules.
	 */
	public void setParentHeight(int parentHeight) {
		this.parentHeight = parentHeight;
	}

}
