/*
 * Per-frame view helpers driven by a progress fraction diffTime, where 0 is the start and 1 the
 * end. Each call sets a size or an alpha and requests a redraw. Only a value exactly equal to 1
 * hides a visible view, so a sequence of calls must end with exactly 1.
 */
package app.io;

import android.view.View;

public class ViewAnimations {

    public static void collapse(final View view, final float startHeight, float diffTime, boolean vertical) {
        // Example: startHeight 200 with diffTime 0.25 gives 150; the value is cast to int when
        // applied.
        float newHeight = startHeight - diffTime * startHeight;

        if (vertical) {
            view.getLayoutParams().height = (int) newHeight;
        } else {
            view.getLayoutParams().width = (int) newHeight;
        }
        view.requestLayout();

        if (diffTime == 1 && view.getVisibility() == View.VISIBLE) {
            // When the view has a height, the layout is forced and the hide is posted so that it
            // applies after the current pass; otherwise the view is hidden at once.
            if (view.getHeight() != 0) {
                view.forceLayout();
                view.post(new Runnable() {
                    public void run() {
                        view.setVisibility(View.GONE);
                        view.requestLayout();
                    }
                });
            } else {
                view.setVisibility(View.GONE);
                view.requestLayout();
            }
        }
    }

    public static void scaleHeight(View v, float height, float diffTime) {
        // Grows instead of shrinking: height 200 with diffTime 0.25 gives 50.
        v.getLayoutParams().height = (int) (height * diffTime);
        v.requestLayout();
    }

    public static void fadeOut(View view, float diffTime) {
        view.setAlpha(1 - diffTime);
        view.invalidate();
        if (diffTime == 1 && view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }
}
