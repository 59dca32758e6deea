/*
 * Shows a vertical list of line numbers whose row count, held by the adapter, follows the editor's
 * line count. scrollToLine adds or removes rows one at a time for small moves and resets the count
 * for large ones, while resetToLine always resets it. The inner LinearLayoutManager logs the last
 * refreshed window to Crashlytics when a layout pass throws, and estimates the scroll offset from
 * cached row heights. setItemHeight sets visibleLineCount, which sizes the window that small moves
 * refresh; until it is called that count is 0.
 */
package com.zennotor.igneous.screen.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.io.DebugLog;
import app.io.LocalizedStrings;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zennotor.igneous.LineView;

public class LineNumberListView extends RecyclerView {

	public static final String TAG = LineNumberListView.class.getSimpleName();
	public LinearLayoutManager layoutManager;
	public LineNumberAdapter adapter;
	public int lineCount = 0;
	public int currentLine;
	/**
	 * selectedLine is -1 while no row is selected; the visible-line fields are written by
	 * scrollToLine and read by the layout manager's crash log.
	 */
	public int selectedLine = -1, firstVisibleLine, lastVisibleLine, visibleLineCount;

	public LineNumberListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
		// Lets the recycled view pool keep up to 60 spare views of view type 1 instead of the
		// default limit.
		getRecycledViewPool().setMaxRecycledViews(1, 60);
	}

	public static String getLogTag() {
		return TAG;
	}

	public void resetToLine(int lineNo) {

		currentLine = lineNo;

		// Jumps straight to lineNo rows and rebinds every row, whatever the previous count was.
		adapter.setItemCount(currentLine);
		adapter.notifyDataSetChanged();
	}

	public final void initViews(Context context) {

		adapter = new LineNumberAdapter(lineCount, context);
		layoutManager = new LinearLayoutManager(context) {

			public int firstItemHeight;
			public int otherItemHeight;

			@Override
			public void measureChildWithMargins(View child, int widthUsed, int heightUsed) {

				super.measureChildWithMargins(child, widthUsed, heightUsed);
			}

			@Override
			public android.view.View findViewByPosition(int position) {

				return super.findViewByPosition(position);
			}

			@Override
			public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {

				// A layout exception is logged with the last window from scrollToLine, reported,
				// then dropped so it does not propagate out of the layout pass.
				try {
					super.onLayoutChildren(recycler, state);
				} catch (Exception e) {
					FirebaseCrashlytics.getInstance().log(firstVisibleLine + LocalizedStrings.tab + lastVisibleLine);
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}

			// Caches two row heights for computeVerticalScrollOffset. firstItemHeight is refreshed
			// only when getPosition of child 0
			// is 0. The loop runs at most once (index 1), so otherItemHeight always comes from the
			// second child.
			@Override
			public void onLayoutCompleted(RecyclerView.State state) {

				super.onLayoutCompleted(state);

				if (getChildCount() == 0) {
					return;
				}
				if (getPosition(getChildAt(0)) == 0) {
					firstItemHeight = getChildAt(0).getHeight();
				}

				for (int i = 1; i < Math.min(getChildCount(), 2); i++) {
					otherItemHeight = getChildAt(i).getHeight();
				}
			}

			@Override
			public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int position, int offset) {

				super.onMeasure(recycler, state, position, offset);
				DebugLog.logInfo(LineNumberListView.getLogTag(), "" + getItemCount());
			}

			// Scroll offset estimated from the cached heights of the first and the following items
			@Override
			public int computeVerticalScrollOffset(RecyclerView.State state) {

				if (getChildCount() == 0) {
					return 0;
				}

				int pos = findFirstVisibleItemPosition();
				View firstVisibleChild1 = findViewByPosition(pos);

				// Starts from how far the first visible row sits above the top. Example: pos 3,
				// that row at y -10, firstItemHeight 40 and otherItemHeight 30 give 10 + 40 + 30 +
				// 30 = 110, since row 0 uses the first height and rows 1 and 2 the other.
				int scrolledY = (int) -(firstVisibleChild1 != null ? firstVisibleChild1.getY() : 0.0f);

				if (pos > 0) {
					scrolledY += firstItemHeight;
				}

				for (int i = 1; i < pos; ++i) {
					scrolledY += otherItemHeight;
				}

				return scrolledY;
			}

			@Override
			public boolean supportsPredictiveItemAnimations() {

				return false;
			}

			@Override
			public boolean canScrollHorizontally() {

				return false;
			}

			@Override
			public boolean canScrollVertically() {

				return true;
			}

			@Override
			public boolean isAutoMeasureEnabled() {

				return true;
			}
		};
		layoutManager.setOrientation(RecyclerView.VERTICAL);
		setLayoutManager(layoutManager);
		setAdapter(adapter);
		adapter.addItem();
	}

	/**
	 * Jumps of more than 10 lines reset the count at once. Smaller moves change it row by row, and
	 * after each row they notify a window running from half a screen above findFirstVisibleItemPosition() to one screen
	 * below it.
	 */
	public void scrollToLine(int lineNo) {

		if (Math.abs(currentLine - lineNo) > 10) {
			adapter.setItemCount(lineNo);
			adapter.notifyDataSetChanged();
		} else {

			if (currentLine > lineNo) {
				while (adapter.getLineCount() > lineNo) {
					adapter.removeItem();

					firstVisibleLine = Math.max(0, layoutManager.findFirstVisibleItemPosition() - visibleLineCount / 2);
					// Window example with visibleLineCount 20 and first visible position 30: from
					// 20 up to 50, capped here at the line count plus 1 and, when growing below,
					// at the line count minus 2.
					lastVisibleLine = Math.min(adapter.getLineCount() + 1, layoutManager.findFirstVisibleItemPosition() + visibleLineCount);
					adapter.notifyItemRangeChanged(firstVisibleLine, lastVisibleLine - firstVisibleLine);
				}
			} else {
				while (adapter.getLineCount() < lineNo) {
					adapter.addItem();

					firstVisibleLine = Math.max(0, layoutManager.findFirstVisibleItemPosition() - visibleLineCount / 2);
					lastVisibleLine = Math.min(adapter.getLineCount() - 2, layoutManager.findFirstVisibleItemPosition() + visibleLineCount);
					adapter.notifyItemRangeChanged(firstVisibleLine, lastVisibleLine - firstVisibleLine);
				}
			}
		}
		// Set on both paths, so the next call measures its jump from lineNo.
		currentLine = lineNo;
	}

	public void setItemHeight(int calculatedHeight) {

		adapter.setItemHeight(calculatedHeight);
		// Rows that fit in the screen height, e.g. 1920 / 48 = 40; calculatedHeight must not be 0
		// or this integer division throws.
		visibleLineCount = getResources().getDisplayMetrics().heightPixels / calculatedHeight;
	}

	public void setSelectedLine(int position) {

		// Re-selecting the current row or passing -1 changes nothing, so -1 cannot clear the
		// selection.
		if (position == selectedLine || position == -1) {
			return;
		}

		// Only rows currently laid out are toggled; a row off screen comes back as null and is
		// skipped.
		LineView view = (LineView) layoutManager.findViewByPosition(position);

		if (view != null) {
			view.setStateSelected(true);
		}
		view = (LineView) layoutManager.findViewByPosition(selectedLine);

		if (view != null) {
			view.setStateSelected(false);
		}
		adapter.setSelectedPosition(position);
		selectedLine = position;
	}
}
