/*
 * Receives a value as a string or boolean; each add returns a context for chaining.
 */
package app.encoding;

import java.io.IOException;

public interface StringEncoderContext {
     StringEncoderContext add(String value) throws IOException;
     StringEncoderContext addBoolean(boolean value) throws IOException;
}
