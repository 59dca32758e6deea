package app.ui;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CategoryDividerDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;

    private final int skipCount;

    public CategoryDividerDecoration(Drawable divider, int count) {
        this.divider = divider;
        skipCount = count;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        PreferenceGroupAdapter adapter = (PreferenceGroupAdapter) parent.getAdapter();
        int childCount = parent.getChildCount();
        // firstVisibleIndex is the adapter position of child i. It steps once per child so the two
        // stay aligned. Assumes a LinearLayoutManager and a PreferenceGroupAdapter adapter.
        int firstVisibleIndex = ((LinearLayoutManager) parent.getLayoutManager()).findFirstVisibleItemPosition();
        for (int i = 0; i < childCount; i++) {
            // Draws at a child's top edge in two cases: its row is a PreferenceCategory other than
            // the first visible child, or its position equals adapter.getItemCount() minus skipCount.
            if ((adapter.getItem(firstVisibleIndex) instanceof PreferenceCategory && i > 0) || firstVisibleIndex == adapter.getItemCount() - skipCount) {
                View child = parent.getChildAt(i);
                divider.setBounds(child.getLeft(), child.getTop(), child.getRight(), child.getTop() + divider.getIntrinsicHeight());
                divider.draw(canvas);
            }
            firstVisibleIndex++;
        }
    }
}
