/*
 * Read-only text view that keeps at most maxLines lines and drops the oldest ones. After each
 * append, appendChars trims the per-line arrays, shifts the visible range and offsets, then
 * deletes the dropped characters. While it deletes, the trimming flag makes isSelfChanging report
 * the change as internal. replaceText keeps only the last maxLines lines of new text. All mutators
 * are synchronized and isAsyncAllowed returns false.
 */
package app.ui;

import android.content.Context;
import android.text.StaticLayout;
import android.util.AttributeSet;

import com.zennotor.igneous.screen.main.ReadOnlyEditText;

import java.util.Arrays;

public class TrimmingTextView extends ReadOnlyEditText {

    private boolean trimming;

    /**
     * A value of zero or less turns off trimming in both appendChars and setTextTrimmed.
     */
    public int maxLines = 500;

    int cutIndex;
    /**
     * Number of characters deleted by the most recent trim in appendChars.
     */
    public int removedChars;

    private int savedSelection;

    public boolean trimmed;

    public TrimmingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setTextUnlimited(CharSequence t) {
        super.replaceText(t);
    }

    private void setTextDirect(CharSequence text) {
        super.replaceText(text);
    }

    @Override
    public synchronized void appendChars(char[] chars) {
        super.appendChars(chars);
        // cutIndex is the number of lines beyond the limit. For example, 503 lines with maxLines
        // 500 drops 3 lines.
        trimmed = maxLines > 0 && (cutIndex = lineChars.length - maxLines) > 0;
        if (trimmed) {
            // Through the newline that ends the last removed line, so line cutIndex is kept whole.
            removedChars = lineEnds[cutIndex - 1] + 1;
            // Visible line indexes move down by the number of dropped lines, while the character
            // offsets in lineEnds move down by removedChars.
            visibleRange[0] -= cutIndex;
            visibleRange[1] -= cutIndex;
            lineEnds = Arrays.copyOfRange(lineEnds, cutIndex, lineEnds.length);
            for (int i = 0; i < lineEnds.length; i++) {
                lineEnds[i] -= removedChars;
            }
            lineChars = Arrays.copyOfRange(lineChars, cutIndex, lineChars.length);
            StaticLayout[] layouts = lineLayouts;
            lineLayouts = Arrays.copyOfRange(layouts, cutIndex, layouts.length);
            // The selection is saved before the delete and then clamped to the new, shorter
            // length.
            savedSelection = getSelectionStart();
            // While this flag is set, isSelfChanging returns true, so the delete is treated as an
            // internal change.
            trimming = true;
            getText().delete(0, removedChars);
            trimming = false;
            setSelection(Math.min(savedSelection, length()));
            remakeLayout();
        }
    }

    @Override
    public synchronized boolean isAsyncAllowed() {
        return false;
    }

    @Override
    public synchronized boolean isSelfChanging() {
        return super.isSelfChanging() || trimming;
    }

    @Override
    public synchronized void replaceText(CharSequence text) {
        setTextTrimmed(text);
    }

    // keeps only the last maxLines lines of the text
    public synchronized void setTextTrimmed(CharSequence text) {
        if (text != null && text.length() > 0 && maxLines > 0) {
            // Scans backwards to the maxLines-th newline from the end and keeps what follows
            // it. With maxLines 1, "ab\ncd\nef" keeps "ef". If fewer than maxLines newlines are
            // found, the whole text is kept.
            int startPos = text.length() - 1;
            int cut = 0;
            for (int i = 0; startPos >= 0 && i < maxLines; ) {
                if (text.charAt(startPos--) == '\n' && ++i == maxLines) {
                    cut = Math.min(startPos + 2, text.length());
                }
            }

            setTextUnlimited(text.subSequence(cut, text.length()));
        } else {
            setTextDirect(text);
        }
    }

    @Override
    public int getInstanceId() {
        return 0;
    }
}
