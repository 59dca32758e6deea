/*
 * Shows Maven output as monospace text in the theme's primary color, inside a ScrollView that is
 * itself inside a CustomHorizontalScrollView. Edits are rejected unless editable2 is set.
 * onSelectionChanged sets stickToBottom whenever the selection ends at the text's end, and
 * bringPointIntoView reads that flag to keep new output near the bottom.
 */
package com.zennotor.igneous.addons.maven;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ScrollView;

import com.zennotor.igneous.R;
import com.zennotor.igneous.screen.main.CustomHorizontalScrollView;

import app.ui.TrimmingTextView;

public class MavenConsole extends TrimmingTextView {

	public MavenConsole(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedValue pColor = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.primary, pColor, true);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		setTextColor(pColor.data);
		setTypeface(Typeface.MONOSPACE);
		keepLineCache = true;
		// The filter returns null, which accepts the edit, only while editable2 is true; otherwise
		// it returns an empty string, which drops the inserted text.
		setFilters(new InputFilter[] {(source, start, end, spanned, dstart, dend) -> filterInput(source, start, end, spanned, dstart, dend)});
		// This is posted because the view has no parent while its constructor runs. The casts in
		// requestUpdate fail under any other parent layout.
		post(this::requestUpdate);
	}

	public CustomHorizontalScrollView horizontalScroll;
	public ScrollView verticalScroll;

	private void resetDelay() {
		horizontalScroll.scrollTo(0,0);
	}

	private CharSequence filterInput(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		if (editable2) return null;
		return "";
	}

	private void requestUpdate() {
		horizontalScroll = (CustomHorizontalScrollView) getParent().getParent();
		horizontalScroll.post(this::resetDelay);
		verticalScroll = (ScrollView) getParent();
	}

	@Override
	public int getInstanceId() {
		return 0;
	}

	public boolean stickToBottom = false;
	public boolean editable2;
	public int visibleBottom;
	public int caretLineBottom;

	@Override
	public boolean bringPointIntoView(int offset) {
		if (stickToBottom && getLayout() != null && verticalScroll != null) {
			visibleBottom = verticalScroll.getScrollY() + verticalScroll.getMeasuredHeight();
			caretLineBottom = getLayout().getLineBottom(getLayout().getLineForOffset(offset));
			// adjust it to still be close to the bottom
			if (caretLineBottom > visibleBottom) {
				verticalScroll.scrollTo(0, (int) (caretLineBottom - verticalScroll.getMeasuredHeight() / 1.25));
			}
			return true;
		}
		// Returning false when not stuck leaves the scroll position where the user put it.
		return false;
	}

	@Override
	public void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		stickToBottom = selEnd == length();
	}
}
