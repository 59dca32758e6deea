/*
 * Runs on the calling thread, handing each complete top-level JSON object in the character stream
 * to a JsonMessageListener and calling onStreamEnd when reading ends; stop, called from another
 * thread, ends the loop.
 */
package app.pelranor;

import java.io.BufferedReader;
import java.io.IOException;

import org.json.JSONObject;

import static app.io.SafeRunner.reportError;

public class MessageReader {

    public final JsonMessageListener listener;
    public BufferedReader reader;
    /**
     * volatile so a stop from another thread is seen; it is checked only between reads.
     */
    public volatile boolean stopped;

    public MessageReader(JsonMessageListener listener) {
        this.listener = listener;
    }

    public void setReader(BufferedReader reader) {
        this.reader = reader;
    }

    // Splits the stream into top-level JSON objects by counting braces outside quoted text.
    public void readLoop() {
        StringBuilder currentJson = new StringBuilder();
        int prevChar = 0;
        boolean inDoubleQuote = false;
        boolean inSingleQuote = false;
        int braceCount = 0;

        try {
            int c;
            while (!stopped) {
                c = reader.read();
                if (c == -1) break;

                char ch = (char) c;

                if (!inDoubleQuote && !inSingleQuote && ch == '{') {
                    braceCount++;
                    currentJson.append(ch);
                } else if (!inDoubleQuote && !inSingleQuote && ch == '}') {
                    // A closing brace is kept only inside an object; e.g. in {"a":"}"} the quoted
                    // } takes the text branch, so only the last } brings the count to 0 and ends
                    // the object.
                    if (braceCount > 0) currentJson.append(ch);
                    braceCount--;
                    if (braceCount == 0) {
                        try {
                            // A parse or listener failure is reported and reading continues; the
                            // buffer is reset either way.
                            listener.onMessage(new JSONObject(currentJson.toString()));
                        } catch (Throwable throwable) {
                            reportError(throwable);
                        }
                        currentJson = new StringBuilder();
                    }
                } else {
                    // A quote right after an escaping backslash counts as escaped and doesn't
                    // toggle the quote state; an escaped backslash escapes nothing after it.
                    if (!inSingleQuote && ch == '"' && prevChar != '\\') {
                        inDoubleQuote = !inDoubleQuote;
                    } else if (!inDoubleQuote && ch == '\'' && prevChar != '\\') {
                        inSingleQuote = !inSingleQuote;
                    }
                    // Text outside any object is dropped.
                    if (braceCount >= 1) currentJson.append(ch);
                    prevChar = prevChar == '\\' && c == '\\' ? 0 : c;
                }
            }
        } catch (Exception exception) {
            reportError(exception);
        } finally {
            // Runs after end of stream, a stop, or a read error alike.
            listener.onStreamEnd();
        }
    }

    public void stop() {
        try {
            stopped = true;
            if (reader != null) reader.close();
        } catch (IOException ignored) {

        }
    }
}
