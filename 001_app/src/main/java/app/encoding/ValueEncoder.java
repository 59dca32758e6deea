/*
 * Writes one value into an encoding context of type TContext, possibly throwing IOException.
 */
package app.encoding;

import java.io.IOException;

public interface ValueEncoder<TValue, TContext> {
     void encode(TValue value, TContext context) throws IOException;
}
