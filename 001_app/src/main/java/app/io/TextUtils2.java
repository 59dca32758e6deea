/*
 * Letter and digit checks limited to ASCII, so accented letters give false, plus a count of one
 * character in a CharSequence.
 */
package app.io;

public class TextUtils2 {

    public static boolean isLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    public static boolean isDigit(char c) {
        return (c >= '0' && c <= '9');
    }

    public static int countChar(CharSequence text, char c) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == c) count++;
        }
        return count;
    }
}
