/*
 * A ValueEncoder that writes its value through a StringEncoderContext.
 */
package app.encoding;

public interface StringValueEncoder<T> extends ValueEncoder<T, StringEncoderContext> {
}
