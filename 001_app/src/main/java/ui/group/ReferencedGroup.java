/*
 * Constraint helper that copies its own visibility and elevation onto the views it references in
 * its parent ConstraintLayout. During init it parses the layout attributes and records which of
 * the two were set in XML. Only those are applied when the helper is attached to a window.
 * Changing visibility or elevation later calls applyLayoutFeatures after the superclass setter has
 * stored the value.
 */
package ui.group;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import androidx.constraintlayout.core.widgets.ConstraintWidgetContainer;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintHelper;

/**
 * Subclass of {@link ConstraintHelper} that applies its visibility and
 * elevation to the referenced views when attached.
 */
public abstract class ReferencedGroup extends ConstraintHelper {

    /**
     * True only when the layout XML sets android:visibility on this helper; otherwise referenced
     * views keep their own visibility.
     */
    public boolean applyVisibility;
    /**
     * True only when the layout XML sets android:elevation on this helper.
     */
    public boolean applyElevation;

    @Override
    public void init(AttributeSet attrs) {

        super.init(attrs);

        if (attrs != null) {

            TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, androidx.constraintlayout.widget.R.styleable.ConstraintLayout_Layout);

            final int N = styledAttributes.getIndexCount();

            // Walking with getIndexCount and getIndex visits only the attributes that are actually
            // present in the XML.
            for (int i = 0; i < N; i++) {

                final int attr = styledAttributes.getIndex(i);

                if (attr == androidx.constraintlayout.widget.R.styleable.ConstraintLayout_Layout_android_visibility) {

                    this.applyVisibility = true;

                } else if (attr == androidx.constraintlayout.widget.R.styleable.ConstraintLayout_Layout_android_elevation) {

                    this.applyElevation = true;
                }
            }

            // The typed array is recycled once both flags have been read, and it is not touched
            // after this.
            styledAttributes.recycle();
        }
    }

    /**
     * Does nothing in this class.
     */
    public void updatePreLayout(ConstraintWidgetContainer container, int widthMeasureSpec,
                                int heightMeasureSpec) {
    }

    @Override
    public void onAttachedToWindow() {

        super.onAttachedToWindow();

        if (applyVisibility || applyElevation) {

            ViewParent parent = getParent();

            if (parent != null && parent instanceof ConstraintLayout) {

                ConstraintLayout parent2 = (ConstraintLayout) parent;

                final int visibility = this.getVisibility();

                // Elevation stays 0 below API 21, so the elevation branch in the loop has no
                // effect there.
                float elevation = 0;

                if (Build.VERSION.SDK_INT >= 21) {

                    elevation = getElevation();
                }

                // mCount and mIds hold the referenced view ids from ConstraintHelper, and any id
                // with no matching view in the parent is skipped.
                for (int i = 0; i < this.mCount; i++) {

                    final View view = parent2.getViewById(this.mIds[i]);

                    if (view != null) {

                        if (this.applyVisibility) {

                            view.setVisibility(visibility);
                        }

                        if (this.applyElevation && elevation > 0) {

                            if (Build.VERSION.SDK_INT >= 21) {

                                // The helper's elevation is added on top of each view's current
                                // translationZ; for example, a view at 2 with a helper elevation
                                // of 4 ends at 6.
                                view.setTranslationZ(view.getTranslationZ() + elevation);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setElevation(float elevation) {

        super.setElevation(elevation);

        // Re-applies the layout features after the superclass has stored the new elevation.
        this.applyLayoutFeatures();
    }

    @Override
    public void setVisibility(int visibility) {

        super.setVisibility(visibility);

        // Re-applies the layout features after the superclass has stored the new visibility.
        this.applyLayoutFeatures();
    }

    protected ReferencedGroup(Context context, AttributeSet attrs) {

        super(context, attrs);
    }
}
