/*
 * Turns an object into text, written to a Writer or returned as a String.
 */
package app.encoding;

import java.io.IOException;
import java.io.Writer;

public interface ObjectEncoder {
     void encode(Object object, Writer writer) throws IOException;
     String encodeToString(Object object);
}
