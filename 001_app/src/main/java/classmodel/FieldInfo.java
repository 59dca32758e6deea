/*
 * Holds a field's name as bytes, its type and its access flags; toString decodes the name with the
 * platform charset.
 */
package classmodel;

public class FieldInfo {
    public byte[] nameBytes;
    public Type2 type;
    public short accessFlags;

    public FieldInfo(ClassInfo declaringClass, Type2 type, short accessFlags, String name) {
        this.type = type;
        this.accessFlags = accessFlags;
        nameBytes = name.getBytes();
    }
    public String toString() {
        return new String(nameBytes);
    }
}
