package markup;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

/**
 * Styles one line of the Markdown the language server sends as hover text. "**bold**",
 * "*italic*" and "`code`" lose their marks and keep the style; a line starting with '#' is a
 * heading (bold), one starting with '>' a quote (italic).
 */
public class MarkupRenderer {

    /**
     * A title line (the hovered element's signature) is bold monospace, marks included.
     */
    public static Spannable renderTitle(CharSequence line) {
        SpannableString title = new SpannableString(line);
        title.setSpan(new TypefaceSpan("monospace"), 0, title.length(), 0);
        title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), 0);
        return title;
    }

    public static Spannable render(CharSequence line) {
        String text = line.toString();
        int lineStyle = -1;
        if (text.startsWith("#")) {
            text = text.replaceFirst("^#+\\s*", "");
            lineStyle = Typeface.BOLD;
        } else if (text.startsWith(">")) {
            text = text.replaceFirst("^>\\s?", "");
            lineStyle = Typeface.ITALIC;
        }
        SpannableStringBuilder out = new SpannableStringBuilder();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            String mark = text.startsWith("**", i) ? "**" : c == '*' || c == '`' ? String.valueOf(c) : null;
            int end = mark == null ? -1 : text.indexOf(mark, i + mark.length());
            // A mark without its closing twin is kept as text.
            if (end == -1) {
                out.append(c);
                i++;
                continue;
            }
            int start = out.length();
            out.append(text, i + mark.length(), end);
            out.setSpan(mark.equals("`") ? new TypefaceSpan("monospace")
                    : new StyleSpan(mark.length() == 2 ? Typeface.BOLD : Typeface.ITALIC), start, out.length(), 0);
            i = end + mark.length();
        }
        if (lineStyle != -1) {
            out.setSpan(new StyleSpan(lineStyle), 0, out.length(), 0);
        }
        return out;
    }
}
