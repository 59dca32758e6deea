/*
 * A vertical list of suggestions that caps its own height at a dimension resource and sets its
 * width after construction to half the screen width plus 64dp. It works with a CustomScrollView
 * and a CustomHorizontalScrollView, which must be set first. requestFocusAt stores an offset and a
 * keep-in-view flag, then calls child focus on both scroll views, which read those fields to
 * decide whether and where to scroll. runWhenIdle posts actions after delayMillis; while the list
 * scrolls it queues them by id, and onScrollStateChanged flushes the queue when scrolling stops.
 */
package com.zennotor.igneous.screen.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennotor.igneous.R;

import app.io.DebugLog;

import java.util.Arrays;

public class AutoCompleteView extends RecyclerView {
    public AutoCompleteListAdapter adapter;

    /**
     * Delay in milliseconds for every action runWhenIdle posts, whether it runs at once or later
     * from the idle flush.
     */
    public int delayMillis = 128;

    /**
     * Set from the y given to requestFocusAt; CustomScrollView scrolls so this view's top lands
     * this many pixels below its visible top.
     */
    public int focusOffset;

    public CustomHorizontalScrollView horizontalScrollView;

    /**
     * When true, the vertical scroller skips scrolling if this view's top is at or above its
     * visible bottom, and the horizontal scroller scrolls only if this view's left edge is past
     * its visible right edge.
     */
    public boolean keepInView;

    public int maxHeight;

    /**
     * Parallel to pendingKeys: each entry of pendingKeys is the id queued with the entry at the
     * same index here, and both arrays are reset together.
     */
    public Runnable[] pendingActions = new Runnable[0];

    public int[] pendingKeys = new int[0];

    /**
     * True only during the two child focus calls in requestFocusAt; the scroll views check it to
     * tell those calls from ordinary focus changes.
     */
    public boolean requestingFocus;

    public CustomScrollView scrollView;

    public AutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
        maxHeight = getResources().getDimensionPixelSize(R.dimen.auto_complete_max_height);
        // Posted because the parent assigns layout params after construction, so updateWidth
        // cannot run yet.
        post(this::updateWidth);
    }

    private void updateWidth() {
        // With density 2 this is 128.5, so a 1080px-wide screen gives 540 + 128.5, truncated to
        // 668.
        var extraWidthPx = getResources().getDisplayMetrics().density * 64 + 0.5f;
        var width = (int) (getResources().getDisplayMetrics().widthPixels / 2 + extraWidthPx);
        var layoutParams = getLayoutParams();
        layoutParams.width = width;
        requestLayout();
    }

    public boolean isRequestingFocus() {
        return requestingFocus;
    }

    public void requestFocusAt(float y, boolean bool) {
        requestingFocus = true;
        focusOffset = (int) y;
        keepInView = bool;
        // The flag must still be true here, because both scroll views read it synchronously inside
        // these calls.
        scrollView.requestChildFocus(this, this);
        horizontalScrollView.requestChildFocus(this, this);
        requestingFocus = false;
    }

    public final void initialize(Context context) {
        adapter = new AutoCompleteListAdapter(this);
        // Predictive item animations are turned off, and vertical scrolling is always reported as
        // possible.
        var layoutManager = new LinearLayoutManager(context) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }

            @Override
            public boolean canScrollVertically() {
                return true;
            }
        };

        layoutManager.setOrientation(RecyclerView.VERTICAL);
        setLayoutManager(layoutManager);
        setAdapter(adapter);
    }

    public void refreshSuggestions() {
        adapter.notifyDataSetChanged();
    }

    // While scrolling, actions are queued until idle; only one action per id is kept.
    public void runWhenIdle(Runnable r, int id) {
        // An idle list posts right away, so ids are not checked for duplicates in this case.
        if (getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
            postDelayed(r, delayMillis);
        } else {
            // A repeated id while scrolling drops the new runnable and keeps the one queued first.
            if (pendingKeys.length > 0) {
                for (var key : pendingKeys) {
                    if (key == id) {
                        return;
                    }
                }
            }
            // Each queued action grows both arrays by one copy, which keeps their indexes aligned.
            int i = pendingActions.length + 1;
            pendingActions = Arrays.copyOf(pendingActions, i);
            pendingActions[i - 1] = r;
            i = pendingKeys.length + 1;
            pendingKeys = Arrays.copyOf(pendingKeys, i);
            pendingKeys[i - 1] = id;
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // Queued actions are posted in the order they were added, each delayed by delayMillis, and
        // then the queue is emptied.
        if (state == RecyclerView.SCROLL_STATE_IDLE && pendingActions.length > 0) {
            for (var r : pendingActions) {
                postDelayed(r, delayMillis);
            }
            pendingActions = new Runnable[0];
            pendingKeys = new int[0];
        }
        DebugLog.logInfo("VVV", state + "\tT");
    }

    @Override
    public View focusSearch(View focused, int direction) {
        var view = super.focusSearch(focused, direction);

        // A CustomEditText found by the search gets focus here, with its cursor moved to its
        // stored selectionStart. Returning null then stops the framework from moving focus a
        // second time.
        if (view instanceof CustomEditText) {
            var v = (CustomEditText) view;
            DebugLog.logInfo("VVVV", "LAST\t" + v.selectionStart);
            v.setSelection(v.selectionStart);
            view.requestFocus();
            view = null;
        }

        return view;
    }

    public AutoCompleteListAdapter.ItemEventListener getItemClickListener() {
        return adapter.getListener();
    }

    /**
     * Logs each text commit, deletion and key event, then passes it unchanged to the wrapped
     * connection.
     */
    public class AutoCompleteInputConnection extends InputConnectionWrapper {

        public AutoCompleteInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            DebugLog.logInfo("INPUT", "commitText" + text);
            return super.commitText(text, newCursorPosition);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            DebugLog.logInfo("INPUT", "C" + beforeLength);
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            DebugLog.logInfo("INPUT", "sendKeyEvent\t" + event.toString());
            return super.sendKeyEvent(event);
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        var target = super.onCreateInputConnection(outAttrs);
        // A wrapper is created only when the superclass returns a connection.
        return target == null ? null : new AutoCompleteInputConnection(target, true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        DebugLog.logInfo("VVVV", event + "\tV");
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        // Only the height is capped; for example, a measured height of 900 with a maxHeight of 600
        // becomes 600, and the width is unchanged.
        if (getMeasuredHeight() > maxHeight) {
            setMeasuredDimension(getMeasuredWidth(), maxHeight);
        }
    }

    public void setHorizontalScrollView(CustomHorizontalScrollView scrollView) {
        this.horizontalScrollView = scrollView;
    }

    public void setItemClickListener(AutoCompleteListAdapter.ItemEventListener itemClickListener) {
        adapter.setListener(itemClickListener);
    }

    public void setScrollView(CustomScrollView scrollView) {
        this.scrollView = scrollView;
    }
}
