/*
 * Draws a narrow vertical bar of error and warning marks, each placed at a height in proportion to
 * its line within the anchor view. Marks are added as line numbers only; updateMarks later turns
 * each into a y position from the anchor's measured height and a line count, and onDraw paints a
 * short stripe there. Each global layout schedules that update 250 ms ahead, so attach must supply
 * the anchor and editor first, or nothing is repositioned.
 */
package com.zennotor.igneous.screen.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import app.io.DebugLog;

import com.zennotor.igneous.R;

import java.util.Arrays;

public class LintScrollBarView extends View {

	public static final String TAG = LintScrollBarView.class.getSimpleName();
	public final Paint errorPaint, warningPaint;
	public final int barWidthPx;
	public final Runnable refreshRunnable = this::refresh;
	public int lineCount, lastMeasuredHeight;
	public final float lineThickness, barWidth;
	/**
	 * Each mark is {line, y in pixels}; y stays 0 until updateMarks runs.
	 */
	public int[][] errorMarks, warningMarks;
	public ReadOnlyEditText editor;
	public View anchorView;

	public LintScrollBarView(Context context, AttributeSet attrs) {

		super(context, attrs);

		errorPaint = new Paint();
		TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.errorColor, typedValue, true);
		errorPaint.setColor(typedValue.data);
		errorPaint.setAlpha(192);
		errorPaint.setAntiAlias(true);

		warningPaint = new Paint();
		context.getTheme().resolveAttribute(R.attr.warningColor, typedValue, true);
		warningPaint.setColor(typedValue.data);
		warningPaint.setAlpha(192);
		warningPaint.setAntiAlias(true);

		lineThickness = 2 * getResources().getDisplayMetrics().density;
		barWidth = 18 * getResources().getDisplayMetrics().density;
		barWidthPx = (int) barWidth;

		errorMarks = new int[0][];
		warningMarks = new int[0][];

		getViewTreeObserver().addOnGlobalLayoutListener(this::scheduleRefresh);
	}

	private void refresh() {

		updateMarks(false, true);
	}

	private void scheduleRefresh() {

		if (anchorView != null) {
			DebugLog.logInfo(TAG, "Global Layout Listener " + anchorView.getMeasuredHeight());
			// Removing the pending refresh first means a burst of layouts within 250 ms ends in a
			// single update.
			removeCallbacks(refreshRunnable);
			postDelayed(refreshRunnable, 250);
		}
	}

	public void addErrorMark(int line) {

		errorMarks = Arrays.copyOf(errorMarks, errorMarks.length + 1);
		errorMarks[errorMarks.length - 1] = new int[2];
		errorMarks[errorMarks.length - 1][0] = line;
	}

	public void addWarningMark(int line) {

		warningMarks = Arrays.copyOf(warningMarks, warningMarks.length + 1);
		warningMarks[warningMarks.length - 1] = new int[2];
		warningMarks[warningMarks.length - 1][0] = line;
	}

	public void clearMarks() {

		errorMarks = new int[0][];
		warningMarks = new int[0][];
	}

	public void attach(View anchorView, ReadOnlyEditText editor, int lineCount) {

		DebugLog.logInfo(TAG, "init | lineCount " + lineCount);
		this.anchorView = anchorView;
		this.editor = editor;
		this.lineCount = lineCount;
	}

	public void updateMarks(boolean mustDraw, boolean invalidate) {

		DebugLog.logInfo(TAG, "preDraw Called");

		if (anchorView != null) {

			int height = anchorView.getMeasuredHeight();

			// The line count grows to at least the lines that fit the anchor, e.g. (1000 - 2 * 8)
			// / 20 = 49; a line height of 0 keeps the old count so nothing is divided by zero.
			int newLineCount = editor.getLineHeight() == 0 ? lineCount : Math.max(lineCount, (height - editor
					.getPaddingTop() * 2) / editor.getLineHeight());

			// Marks are repositioned only when the height or line count changed, unless mustDraw
			// forces it.
			if (height != lastMeasuredHeight || newLineCount != lineCount || mustDraw) {

				DebugLog.logInfo(TAG, "preDraw " + height + "\t Old " + lastMeasuredHeight);

				lineCount = newLineCount;

				for (int[] mark : errorMarks) {
					mark[1] = mark[0] * height / lineCount;
				}

				for (int[] mark : warningMarks) {
					mark[1] = mark[0] * height / lineCount;
				}

				lastMeasuredHeight = height;

				if (invalidate) {
					postInvalidate();
				}
			}
		}
	}

	@Override
	public void onDraw(Canvas canvas) {

		DebugLog.logInfo(TAG, "onDraw");

		for (int[] mark : errorMarks) {

			canvas.drawRect(0, mark[1], barWidth, mark[1] + lineThickness, errorPaint);
		}

		for (int[] mark : warningMarks) {

			canvas.drawRect(0, mark[1], barWidth, mark[1] + lineThickness, warningPaint);
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Width is fixed at the 18 dp bar width; only the height comes from the parent's spec.
		setMeasuredDimension(barWidthPx, getMeasuredHeight());
	}
}
