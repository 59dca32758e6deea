/*
 * Draws zigzag underlines for error and warning ranges, each stored as {start, line, length} and
 * drawn with start as x and line as the baseline y. addRange merges a new range into existing ones
 * on the same line when they overlap or lie within BaseActivity.density of each other, and errors
 * win over warnings by setting an overlapping warning's length to 0, which draws nothing. Both
 * arrays are written to and read back from a Bundle with the view's instance state. Error line
 * thickness and wave size scale with the text size preference against a base of 14.
 */
package com.zennotor.igneous.screen.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import app.io.DebugLog;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;

import settings.Prefs;

public class OverlayView extends View {

	public static final String TAG = OverlayView.class.getSimpleName();
	public final Paint errorPaint, warningPaint;
	public int[][] errorRanges, warningRanges;
	public int waveRadius;

	public OverlayView(Context context, AttributeSet attrs) {

		super(context, attrs);

		errorPaint = new Paint();
		TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.errorColor, typedValue, true);
		errorPaint.setColor(typedValue.data);
		errorPaint.setAntiAlias(true);

		warningPaint = new Paint();
		context.getTheme().resolveAttribute(R.attr.warningColor, typedValue, true);
		warningPaint.setColor(typedValue.data);
		warningPaint.setAntiAlias(true);
		warningPaint.setStrokeWidth(1.5f);

		warningPaint.setStrokeWidth(4.0f);

		errorRanges = new int[0][3];
		warningRanges = new int[0][3];

		getPaddingLeft();
		setTextSize(Prefs.getPreferences().getInt(getResources().getString(R.string.pref_text_size), 14));
	}

	public void addRange(int start, int line, int length, boolean error) {

		if (error) {

			boolean added = false;
			// The loop keeps going after a merge, so one new range can merge into several ranges
			// on the same line.
			for (int range = 0; range < errorRanges.length; range++) {

				if (line == errorRanges[range][1]) {

					// Example: existing {50, y, 20} ends at 70; a new start 40 with length 15
					// makes it {40, y, 30}, since max(70, 55) - 40 = 30.
					if (start < errorRanges[range][0] && start + length >= errorRanges[range][0]) {

						errorRanges[range][2] = Math.max(errorRanges[range][0] + errorRanges[range][2], start + length) - start;
						errorRanges[range][0] = start;
						added = true;
					} else if (start > errorRanges[range][0] && start <= errorRanges[range][0] + errorRanges[range][2]) {

						// An error starting inside an existing one is absorbed without widening
						// it; a start equal to the existing start matches no case and is appended
						// as a new range.
						added = true;
					} else if (start > errorRanges[range][0] && start - BaseActivity.density <= errorRanges[range][0] +
							errorRanges[range][2]) {

						// A start just past the end, within density pixels, adds the new length to
						// the old one.
						errorRanges[range][2] += length;
						added = true;
					}

					// An error hides the warnings that reach into it
					for (int warning[] : warningRanges) {

						if (line == warning[1] && warning[0] + warning[2] > errorRanges[range][0]
								&& warning[0] < errorRanges[range][0] + errorRanges[range][2]) {
							warning[2] = 0;
						}
					}
				}
			}

			if (added) {
				return;
			}

			errorRanges = growRanges(errorRanges);

			errorRanges[errorRanges.length - 1][0] = start;
			errorRanges[errorRanges.length - 1][1] = line;
			errorRanges[errorRanges.length - 1][2] = length;
		} else {

			boolean added = false;
			for (int warning = 0; warning < warningRanges.length; warning++) {

				if (line == warningRanges[warning][1]) {

					if (start < warningRanges[warning][0] && start + length >= warningRanges[warning][0]) {

						warningRanges[warning][2] = Math.max(warningRanges[warning][0] + warningRanges[warning][2],
								start + length) - start;
						warningRanges[warning][0] = start;
						added = true;
					} else if (start > warningRanges[warning][0] && start + length <= warningRanges[warning][0] +
							warningRanges[warning][2]) {

						// Unlike errors, a warning is absorbed only when it lies wholly inside an
						// existing warning.
						added = true;
					} else if (start > warningRanges[warning][0] && start - BaseActivity.density <= warningRanges[warning][0] +
							warningRanges[warning][2]) {

						warningRanges[warning][2] += length;
						added = true;
					}

					for (int[] errorRange : errorRanges) {

						if (line == errorRange[1] && warningRanges[warning][0] + warningRanges[warning][2] > errorRange[0]
								&& warningRanges[warning][0] < errorRange[0] + errorRange[2]) {
							warningRanges[warning][2] = 0;
						}
					}
				}
			}

			if (added) {
				return;
			}

			// A new warning that overlaps an error on its line is not stored at all.
			for (int[] currentError : errorRanges) {

				if (line == currentError[1] && start + length > currentError[0]
						&& start < currentError[0] + currentError[2]) {
					return;
				}
			}

			warningRanges = growRanges(warningRanges);

			warningRanges[warningRanges.length - 1][0] = start;
			warningRanges[warningRanges.length - 1][1] = line;
			warningRanges[warningRanges.length - 1][2] = length;
		}
	}

	public void clearRanges() {

		errorRanges = new int[0][3];
		warningRanges = new int[0][3];
	}

	public final void drawWave(Canvas canvas, Paint paint, int[] range) {

		// Example with waveRadius 5 and {0, 100, 25}: full teeth cover x 0 to 10 and 10 to 20,
		// then from x 20 only the rising stroke is drawn, since 30 passes the end at 25.
		for (int range0 = range[0]; range0 < range[0] + range[2]; range0 += waveRadius + waveRadius) {

			canvas.drawLine(range0, range[1], range0 + waveRadius, range[1] - waveRadius, paint);

			if (range0 + waveRadius + waveRadius > range[0] + range[2]) {
				break;
			}

			canvas.drawLine(range0 + waveRadius, range[1] - waveRadius, range0 + waveRadius + waveRadius, range[1],
					paint);
		}
	}

	public final int[][] growRanges(int[][] ranges) {

		// Returns a copy with one extra row of zeros for the caller to fill; for an empty input
		// the copy loop never reads ranges[0].
		int newRanges[][] = new int[ranges.length + 1][3];

		for (int i = 0; i < ranges.length; i++) {
			for (int j = 0; j < ranges[0].length; j++) {
				newRanges[i][j] = ranges[i][j];
			}
		}

		return newRanges;
	}

	@Override
	public void onDraw(Canvas canvas) {

		DebugLog.logInfo(TAG, "onDraw Start");

		for (int i = 0; i < errorRanges.length; i++) {
			drawWave(canvas, errorPaint, errorRanges[i]);
		}

		for (int i = 0; i < warningRanges.length; i++) {
			drawWave(canvas, warningPaint, warningRanges[i]);
		}

		DebugLog.logInfo(TAG, "onDraw End");
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {

		Resources resources = getResources();
		Bundle bundle = (Bundle) state;

		// Expects the Bundle built by onSaveInstanceState, with keys from the same string
		// resources.
		errorRanges = (int[][]) bundle.getSerializable(resources.getString(R.string.bundle_error));
		warningRanges = (int[][]) bundle.getSerializable(resources.getString(R.string.bundle_warning));

		invalidate();

		super.onRestoreInstanceState(bundle.getParcelable(resources.getString(R.string.bundle_superState)));
	}

	@Override
	public Parcelable onSaveInstanceState() {

		Parcelable superState = super.onSaveInstanceState();

		Resources resources = getResources();

		Bundle bundle = new Bundle();

		bundle.putParcelable(resources.getString(R.string.bundle_superState), superState);

		bundle.putSerializable(resources.getString(R.string.bundle_error), errorRanges);
		bundle.putSerializable(resources.getString(R.string.bundle_warning), warningRanges);

		return bundle;
	}

	public void setTextSize(int textSize) {

		errorPaint.setStrokeWidth(1.0f * BaseActivity.density * textSize / 14.0f);
		// Example: density 2 and text size 14 give a 2 px error stroke and a 5 px wave radius;
		// warnings keep their fixed stroke.
		waveRadius = (int) (2.5f * BaseActivity.density * textSize / 14.0f);

		invalidate();
	}
}
