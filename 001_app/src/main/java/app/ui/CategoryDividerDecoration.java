package app.ui;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.preference.PreferenceCategory;
import androidx.preference.d_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CategoryDividerDecoration extends RecyclerView.n_2 {
    private final Drawable divider;

    private final int skipCount;

    public CategoryDividerDecoration(Drawable divider, int count) {
        this.divider = divider;
        skipCount = count;
    }

    @Override
    public void i(Canvas canvas, RecyclerView parent, RecyclerView.z_2 state) {
        d_2 adapter = (d_2) parent.getAdapter();
        int childCount = parent.getChildCount();
        // firstVisibleIndex is the adapter position of child i. It steps once per child so the two
        // stay aligned. Assumes a LinearLayoutManager and a d_2 adapter.
        int firstVisibleIndex = ((LinearLayoutManager) parent.getLayoutManager()).Z1();
        for (int i = 0; i < childCount; i++) {
            // Draws at a child's top edge in two cases: its row is a PreferenceCategory other than
            // the first visible child, or its position equals adapter.h() minus skipCount.
            if ((adapter.G(firstVisibleIndex) instanceof PreferenceCategory && i > 0) || firstVisibleIndex == adapter.h() - skipCount) {
                View child = parent.getChildAt(i);
                divider.setBounds(child.getLeft(), child.getTop(), child.getRight(), child.getTop() + divider.getIntrinsicHeight());
                divider.draw(canvas);
            }
            firstVisibleIndex++;
        }
    }
}
