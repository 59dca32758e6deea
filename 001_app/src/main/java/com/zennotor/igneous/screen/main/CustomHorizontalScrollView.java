/*
 * Horizontal scroller that brings an AutoCompleteView into view when that view calls
 * requestFocusAt, allowing for the width of numberView, which setLineView must supply. At the
 * start of every child focus request, scrollSuppressed is set so that scrollBy does nothing. A
 * posted task clears it later, so scrolls the framework makes during the focus change are ignored.
 */
package com.zennotor.igneous.screen.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

public class CustomHorizontalScrollView extends HorizontalScrollView {

    public ViewGroup numberView;
    public boolean scrollSuppressed;

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void scrollToOffset(int delta, int x) {
        // Ends with scrollX equal to delta - x, leaving the target position x pixels from the left
        // edge.
        smoothScrollBy(delta - getScrollX() - x, 0);
    }

    private void scrollToShowView(View v) {
        var displayWidth = getResources().getDisplayMetrics().widthPixels;
        var viewWidth = v.getMeasuredWidth();
        var numbersWidth = numberView.getWidth();
        // For example, left 500, numberView width 80, view width 300 and scrollX 0 give delta 580
        // and x 880. On a 720px screen with a 64px margin, it scrolls by 224.
        var delta = v.getLeft() + numbersWidth;
        var x = viewWidth + delta - getScrollX();
        var dp = (int) (getResources().getDisplayMetrics().density * 32 + 0.5f);

        if (x > displayWidth) {
            smoothScrollBy(x - displayWidth + dp, 0);
        }

        // If the view's left edge is scrolled past, a task posted on the parent scrolls back so
        // that edge sits dp pixels from the left.
        if (delta < getScrollX()) {
            ((View) getParent()).post(() -> scrollToOffset(delta, dp));
        }
    }

    private void clearScrollSuppression() {
        scrollSuppressed = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        scrollSuppressed = true;

        if (numberView != null && focused instanceof AutoCompleteView) {
            var autoComplete = (AutoCompleteView) focused;
            // An AutoCompleteView focused through requestFocusAt skips the superclass entirely, so
            // only the scrolling decided here happens.
            if (autoComplete.isRequestingFocus()) {

                if (!autoComplete.keepInView || (focused.getLeft() > getScrollX() + getWidth())) {
                    post(() -> scrollToShowView(focused));
                }
            } else {
                super.requestChildFocus(child, focused);
            }
        } else {
            super.requestChildFocus(child, focused);
        }

        // Clearing is posted rather than done here, so suppression lasts through scroll calls made
        // during this focus pass.
        if (scrollSuppressed) {
            post(this::clearScrollSuppression);
        }
    }

    /**
     * Left empty, so no superclass resize handling runs on a size change.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
    }

    @Override
    public void scrollBy(int x, int y) {
        if (!scrollSuppressed) {
            super.scrollBy(x, y);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    public void setLineView(ViewGroup lineNumbers) {
        this.numberView = lineNumbers;

    }
}
