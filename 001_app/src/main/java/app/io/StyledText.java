/*
 * Turns multi-line text into styled text. Lines that start with "%i" lose that prefix and get a
 * StyleSpan of the given style; other lines stay plain. Lines are rejoined with "\n" and the final
 * newline is removed. Example: "%iA\nB" gives a styled "A", then "\nB".
 */
package app.io;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

public class StyledText {

    public static CharSequence styleLines(String str, int style) {
        String[] lines = str.split("\n");
        SpannableStringBuilder text = new SpannableStringBuilder();

        for (String line : lines) {
            if (line.startsWith("%i")) {
                SpannableString spannable = new SpannableString(line.substring(2));
                StyleSpan typefaceSpan = new StyleSpan(style);
                spannable.setSpan(typefaceSpan, 0, spannable.length(), 0);
                text.append(spannable).append("\n");
            } else {
                text.append(line).append("\n");
            }
        }
        return text.length() > 0 ? text.delete(text.length() - 1, text.length()) : text;
    }
}
