package app.ui;

import android.content.Context;
import android.text.StaticLayout;
import android.util.AttributeSet;

import com.zennotor.igneous.screen.main.ReadOnlyEditText;

import java.util.Arrays;

public class TrimmingTextView extends ReadOnlyEditText {

    private boolean trimming;

    /**
     * Upper bound on kept lines; 0 or below turns trimming off.
     */
    int maxLines = 500;

    int cutIndex;
    int removedChars;

    private int savedSelection;

    private boolean trimmed;

    public TrimmingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setTextUnlimited(CharSequence t) {
        super.setContentText(t);
    }

    private void setTextDirect(CharSequence text) {
        super.setContentText(text);
    }

    @Override
    public synchronized void appendText(char[] chars) {
        super.appendText(chars);
        trimmed = maxLines > 0 && (cutIndex = lines.length - maxLines) > 0;
        if (trimmed) {
            removedChars = lineOffsets[cutIndex];
            lineRange[0] -= cutIndex;
            lineRange[1] -= cutIndex;
            lineOffsets = Arrays.copyOfRange(lineOffsets, cutIndex, lineOffsets.length);
            // Offsets are rebased so the new first line starts at 0.
            for (int i = 0; i < lineOffsets.length; i++) {
                lineOffsets[i] -= removedChars;
            }
            lines = Arrays.copyOfRange(lines, cutIndex, lines.length);
            StaticLayout[] layouts = lineLayouts;
            lineLayouts = Arrays.copyOfRange(layouts, cutIndex, layouts.length);
            savedSelection = getSelectionStart();
            // While set, isProgrammaticChange returns true, so the delete is reported as
            // programmatic.
            trimming = true;
            getText().delete(0, removedChars);
            trimming = false;
            // The old selection is clamped to the shorter text.
            setSelection(Math.min(savedSelection, length()));
            refreshLayout();
        }
    }

    @Override
    public synchronized boolean isEditingEnabled() {
        return false;
    }

    @Override
    public synchronized boolean isProgrammaticChange() {
        return super.isProgrammaticChange() || trimming;
    }

    /**
     * All text set on the view goes through trimming.
     */
    @Override
    public synchronized void setContentText(CharSequence text) {
        setTextTrimmed(text);
    }

    // keeps only the last maxLines lines of the text
    public synchronized void setTextTrimmed(CharSequence text) {
        if (text != null && text.length() > 0 && maxLines > 0) {
            // Scans backwards to the (maxLines+1)th newline from the end and keeps what follows
            // it. With maxLines 1, "ab\ncd\nef" keeps "cd\nef". If the scan reaches index 0, the
            // whole text is kept.
            int startPos = text.length() - 1;
            for (int i = 0; startPos > 0 && i <= maxLines; ) {
                if (text.charAt(startPos--) == '\n') {
                    ++i;
                }
            }

            setTextUnlimited(text.subSequence((startPos == 0 ? 0 : Math.min(startPos + 2, text.length())), text.length()));
        } else {
            // Null, empty text, or maxLines of 0 or below pass through untrimmed.
            setTextDirect(text);
        }
    }

    @Override
    public int getGutterWidth() {
        return 0;
    }
}
