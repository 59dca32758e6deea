/*
 * A ValueEncoder that writes its value's fields into an ObjectEncoderContext.
 */
package app.encoding;

public interface ObjectValueEncoder<T> extends ValueEncoder<T, ObjectEncoderContext> {
}
