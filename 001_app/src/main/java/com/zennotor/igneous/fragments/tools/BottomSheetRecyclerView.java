package com.zennotor.igneous.fragments.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import app.io.DebugLog;

/**
 * A RecyclerView that coordinates touch handling with a BottomSheetBehavior.
 *
 * <p>It tracks the user's vertical swipe direction to decide whether the
 * parent (the bottom sheet) may intercept touch events.</p>
 */
    public class BottomSheetRecyclerView extends RecyclerView {

        /** Last recorded vertical touch coordinate (used to compute direction). */
        public float lastY = 0f;
        /** Most recent touch Y coordinate. */
        public float currentY;
        /** Cached scroll direction: -1 when the finger moves down, otherwise 1. */
        public int scrollDirection;

        public BottomSheetRecyclerView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Called from touch handlers to update the last/current Y coordinates and
         * cache the current swipe direction.
         *
         * @param event the MotionEvent to inspect
         */
        public final void trackTouchDirection(MotionEvent event) {
            if (event.getAction() != MotionEvent.ACTION_CANCEL) {
                event.getAction();
            }
            // getAction() keeps the pointer-index bits, so secondary-pointer events match neither
            // case. ACTION_UP and ACTION_CANCEL are also ignored, so scrollDirection keeps its old
            // value until the next ACTION_MOVE.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // record initial point
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // update current Y and compute direction delta
                    currentY = event.getY();
                    // A zero delta counts as upward movement. For example, lastY 200 and currentY
                    // 230 give +30 and a direction of -1, while currentY 200 or 180 gives a
                    // direction of 1.
                    if (currentY - lastY > 0) {
                        // finger moves down: check scrolling toward the top
                        scrollDirection = -1;
                    } else {
                        // finger moves up: check scrolling toward the bottom
                        scrollDirection = 1;
                    }
                    // Each MOVE is compared with the previous MOVE, not with the DOWN point, so
                    // even a small reversal flips the direction.
                    lastY = currentY;
                    break;
            }
        }

        /**
         * Asks the parent not to intercept touches while the gesture is starting
         * (ACTION_DOWN) or while this view can scroll vertically in the last known
         * direction.
         *
         * @param event the MotionEvent being intercepted
         * @return the result of the superclass interception
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // The superclass decision is taken before tracking, and its result is returned
            // unchanged. Only the parent's permission to intercept is adjusted.
            boolean intercept = super.onInterceptTouchEvent(event);
            trackTouchDirection(event);
            // On ACTION_DOWN the parent is always blocked, and || skips canScrollVertically, so
            // the stale direction from the last gesture is never used. After that, the parent is
            // blocked only while the list can still scroll the way the finger last moved.
            getParent().requestDisallowInterceptTouchEvent((event.getAction() == MotionEvent.ACTION_DOWN || canScrollVertically(scrollDirection)));
            DebugLog.logInfo("FFF",""+(event.getAction() == MotionEvent.ACTION_DOWN || canScrollVertically(scrollDirection)));
            return intercept;
        }

        /**
         * Handle touch events. Lets the parent intercept again once this view can no
         * longer scroll in the current direction.
         *
         * @param event the MotionEvent being handled
         * @return the result of the superclass touch handling
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            trackTouchDirection(event);

            // Once the list reaches its edge in the tracked direction, the parent may intercept
            // again, which lets the sheet take over the drag.
            if (event.getAction() != MotionEvent.ACTION_DOWN && !canScrollVertically(scrollDirection)) {
                // Allow bottom sheet to intercept touch events as recycler view cannot scroll in current direction.
                getParent().requestDisallowInterceptTouchEvent(false);
                return super.onTouchEvent(event);
            } else {
                return super.onTouchEvent(event);
            }
        }
    }
