/*
 * Vertical scroller that reports every scroll change to an EditorScrollController and keeps a
 * LineNumberListView at the same vertical offset in both directions; attach connects the two. Two
 * flags stop the sync from looping. syncingFromList is set while this view scrolls the list, so
 * the list's listener ignores that scroll. suppressListSync is set while the list scrolls this
 * view, so onScrollChanged does not push the change back. It also handles focus requests from
 * AutoCompleteView.requestFocusAt by placing that view's top focusOffset pixels below the visible
 * top.
 */
package com.zennotor.igneous.screen.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

import app.io.DebugLog;

public class CustomScrollView extends ScrollView {
    public interface ScrollListener {
        void onScrolled(View view, int dx, int dy, int vx, int vy);
    }

    public EditorScrollController controller;
    public LineNumberListView lineNumbers;

    public boolean syncingFromList;
    public boolean suppressListSync;

    public boolean scrollOnFocus;

    {
        // The instance initializer turns off saving view state, so this view's state is not saved
        // or restored with the view hierarchy.
        setSaveEnabled(false);
    }

    public CustomScrollView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public static boolean isSyncingFromList(CustomScrollView view) {
        return view.syncingFromList;
    }

    public static boolean setSuppressListSync(CustomScrollView view, boolean b) {
        return view.suppressListSync = b;
    }

    public void attach(EditorScrollController scrollController, LineNumberListView numbers) {
        this.controller = scrollController;
        this.lineNumbers = numbers;

        if (numbers != null) {
            // Follow the line number list when it scrolls on its own
            numbers.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView rv, int dx, int dy) {
                    super.onScrolled(rv, dx, dy);

                    if (!isSyncingFromList(CustomScrollView.this)) {
                        setSuppressListSync(CustomScrollView.this, true);
                        // Scrolls by the difference needed to match the list's offset; for
                        // example, a list offset of 400 with scrollY 350 scrolls down by 50.
                        CustomScrollView.this.scrollBy(0,
                                numbers.computeVerticalScrollOffset() - CustomScrollView.this.getScrollY());
                        setSuppressListSync(CustomScrollView.this, false);
                    }
                }
            });
        }
    }

    /**
     * A negative scroll position, such as during overscroll, is reported as 0.
     */
    public int getClampedScrollY() {
        return Math.max(getScrollY(), 0);
    }

    @Override
    public void onScrollChanged(int l, int t, int vx, int vy) {
        super.onScrollChanged(l, t, vx, vy);

        DebugLog.logInfo(CustomScrollView.class.getSimpleName(), l + "\t" + t + "\t" + vx + "\t" + vy);
        // Notify controller
        if (controller != null) {
            controller.onScrolled(this, l, t, vx, vy);
        }

        // Keep the line number list in step
        if (!suppressListSync && lineNumbers != null) {
            syncingFromList = true;
            // The vertical amount brings the list's offset to this view's scrollY, using the same
            // difference as the listener in attach.
            lineNumbers.scrollBy(l, getScrollY() - lineNumbers.computeVerticalScrollOffset());
            syncingFromList = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        DebugLog.logInfo("SCROLL", child.getClass().getSimpleName() + "\t" + focused.getClass().getSimpleName());

        if (focused instanceof AutoCompleteView) {
            var autoComplete = (AutoCompleteView) focused;
            if (autoComplete.isRequestingFocus()) {

                // When keepInView is set and the view's top is not below the visible bottom, the
                // request is consumed without scrolling.
                if (autoComplete.keepInView && (focused.getTop() <= getScrollY() + getHeight())) {
                    return;
                }

                // When scrollOnFocus is false, its default, focus requests from requestFocusAt
                // never scroll this view.
                if (!scrollOnFocus) {
                    return;
                }

                // For example, a top of 1200 with focusOffset 300 scrolls to y 900.
                smoothScrollTo(0, focused.getTop() - autoComplete.focusOffset);
                // Returning here skips the superclass, so ScrollView never applies its own
                // scroll-into-view to this request.
                return;
            }
        }

        // Ordinary child focus goes through ScrollView's own handling.
        super.requestChildFocus(child, focused);
    }
}
