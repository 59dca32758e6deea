/*
 * Shows snackbars on whichever registered activity is marked current, and lets indefinite ones be
 * swiped away. Activities are held weakly in a map keyed by simple class name, so instances of one
 * class share a key. setCurrentActivity picks the key used by showSnackbar and postSnackbar;
 * postSnackbar first moves to that activity's UI thread. The first registration also stores the
 * screen width and a swipe threshold of one quarter of it, which the swipe listener and its
 * animation read.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.google.android.material.snackbar.Snackbar;
import com.zennotor.igneous.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class SnackbarHelper {

    public final static HashMap<String, WeakReference<BaseActivity>> activities = new HashMap<>();
    public static int screenWidth;
    public static int swipeThreshold;
    public static String currentActivity;

    public static int getSwipeThreshold() {
        return swipeThreshold;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static void showSnackbar(final CharSequence text, final int duration) {
        // Nothing happens when no activity is current or the current one has been collected.
        if (activities.get(currentActivity) != null && activities.get(currentActivity).get() != null) {
            final Snackbar snackbar = Snackbar.make(activities.get(currentActivity).get().getMainContentView(), text, duration);
            if (duration == Snackbar.LENGTH_INDEFINITE) {
                final Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
                snackbarLayout.setOnTouchListener(new SnackbarHelper.SwipeDismissListener(snackbarLayout, snackbar));
            }
            snackbar.show();
        }
    }

    public static void unregisterActivity(final BaseActivity activity) {
        synchronized (activities) {
            activities.remove(activity.getClass().getSimpleName());
        }
    }

    public static void registerActivity(final BaseActivity activity) {
        synchronized (activities) {
            // An existing entry under the same class name is kept and only changes after
            // unregisterActivity removes it.
            if (!activities.containsKey(activity.getClass().getSimpleName()))
                activities.put(activity.getClass().getSimpleName(), new WeakReference<>(activity));
        }
        // Measured only once. Example: a screen 1080 px wide gives a threshold of 270 px.
        if (screenWidth == 0) {
            screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            swipeThreshold = screenWidth / 4;
        }
    }

    public static void setCurrentActivity(final BaseActivity activity) {
        currentActivity = activity.getClass().getSimpleName();
    }

    @SuppressLint("ClickableViewAccessibility")
    public static void postSnackbar(final CharSequence text, final int duration) {
        final WeakReference<BaseActivity> ref;
        synchronized (activities) {
            ref = activities.get(currentActivity);
        }
        // The reference is read under the lock, and the snackbar is then shown on the UI thread
        // only if the activity is still alive.
        final BaseActivity activity = ref != null ? ref.get() : null;
        if (activity != null)
            activity.runOnUiThread(() -> showSnackbar(text, duration));
    }

    private static class SwipeDismissListener implements View.OnTouchListener {

        private final Snackbar.SnackbarLayout layout;
        private final Snackbar snackbar;
        private float downX;
        private boolean swiped;
        private float translationX;
        private boolean dismissing;

        private SwipeDismissListener(final Snackbar.SnackbarLayout layout, final Snackbar snackbar) {
            this.layout = layout;
            this.snackbar = snackbar;
        }

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            // Once the dismiss animation has started, further touches are ignored.
            if (dismissing)
                return false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    // Returning true for ACTION_DOWN is needed to receive the following MOVE and
                    // UP events.
                    return true;
                case MotionEvent.ACTION_UP:
                    if (swiped) {
                        final Animation animation = new SwipeDismissAnimation(this);
                        animation.setDuration(layout.getResources().getInteger(android.R.integer.config_shortAnimTime));
                        layout.startAnimation(animation);
                        dismissing = true;
                    } else {
                        // A drag shorter than the threshold snaps the snackbar back to x 0.
                        layout.setX(0);
                        layout.invalidate();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Offset from the press point. It counts as a swipe only beyond the threshold
                    // in either direction, so a 300 px drag past a 270 px threshold qualifies.
                    translationX = event.getRawX() - downX;
                    swiped = translationX > SnackbarHelper.getSwipeThreshold() || translationX < -SnackbarHelper.getSwipeThreshold();
                    layout.setX(translationX);
                    layout.invalidate();
                    break;
            }
            return true;
        }

        private static class SwipeDismissAnimation extends Animation {

            private final SnackbarHelper.SwipeDismissListener listener;

            private SwipeDismissAnimation(final SnackbarHelper.SwipeDismissListener listener) {
                super();
                this.listener = listener;
            }

            @Override
            public void applyTransformation(final float interpolatedTime, final Transformation t) {
                // Slides on in the drag's direction by up to one screen width from where the
                // finger left it. Halfway through, with translationX 300 on a 1080 px screen, x is
                // 840.
                if (listener.translationX > 0)
                    listener.layout.setX(SnackbarHelper.getScreenWidth() * interpolatedTime + listener.translationX);
                else
                    listener.layout.setX(-SnackbarHelper.getScreenWidth() * interpolatedTime + listener.translationX);
                listener.layout.invalidate();
                // At the end of the animation the snackbar is dismissed if it is still shown.
                if (interpolatedTime == 1f && listener.snackbar.isShown())
                    listener.snackbar.dismiss();
            }
        }
    }
}
