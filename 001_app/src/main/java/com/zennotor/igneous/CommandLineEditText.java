package com.zennotor.igneous;

import android.content.Context;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.util.AttributeSet;

public class CommandLineEditText extends CustomOutputEditText {

	public boolean commandMode;

	public CommandLineEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public String getPrefixOnNewLine() {
		return "";
	}

	/**
	 * Counts the line offsets that lie strictly below offset, clamped to the last line. For
	 * offsets {0,10,20}: 10 gives 1, 11 gives 2, and 50 gives 2.
	 */
	public final int lineForOffset(int offset) {
		int line = 0;
		for (int off:lineEnds) {
			if(offset>off) {
				++line;
			} else {
				break;
			}
		}
		return Math.min(line,lineEnds.length-1);
	}

	/**
	 * Sets the span from the start of the line holding start and spills it over the later lines
	 * until len is used up.
	 */
	public void applySpanAcross(int start, Object span, int len) {
		final int line = lineForOffset(start);
		SpannableString mText = (SpannableString)lineLayouts[line].getText();
		mText.setSpan(span,0,Math.min(len,mText.length()), 0);
		len-=mText.length();
		int i = 1;
		// continue the span over the following lines
		while (len>0 && line+i<lineLayouts.length) {
			StaticLayout[] layouts = lineLayouts;
			mText = (SpannableString)layouts[line+i].getText();
			mText.setSpan(span,0,Math.min(len,mText.length()), 0);
			len-=mText.length();
			++i;
		}
	}
	
	public void setCommandMode(boolean l) {
		commandMode = l;
	}
}
