/*
 * One edit of a didChange notification: the text that replaces a range of the document.
 */
package didchange;

import com.zennotor.igneous.jdt.model.Range;

/**
 * Without a range, text replaces the whole document.
 */
public class TextDocumentContentChangeEvent {

    public Range range;
    /**
     * Boxed so it can be null together with the range.
     */
    public Integer rangeLength;
    public String text;

    public TextDocumentContentChangeEvent(Range range, Integer rangeLength, String text) {
        this.range = range;
        this.rangeLength = rangeLength;
        this.text = text;
    }
}
