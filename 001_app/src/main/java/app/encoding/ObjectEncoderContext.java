/*
 * Receives an object's fields one at a time, each named by a FieldDescriptor; every add returns a
 * context so calls can be chained.
 */
package app.encoding;

import java.io.IOException;

public interface ObjectEncoderContext {
     ObjectEncoderContext addObject(FieldDescriptor field, Object value) throws IOException;
     ObjectEncoderContext addInt(FieldDescriptor field, int value) throws IOException;
     ObjectEncoderContext addLong(FieldDescriptor field, long value) throws IOException;
     ObjectEncoderContext addBoolean(FieldDescriptor field, boolean value) throws IOException;
}
