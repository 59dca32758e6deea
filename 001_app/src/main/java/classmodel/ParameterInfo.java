/*
 * Pairs a parameter type with its name bytes.
 */
package classmodel;

public class ParameterInfo {
    public Type2 type;
    public byte[] nameBytes;

    public ParameterInfo(Type2 type, String name) {
        this.type = type;
        nameBytes = name.getBytes();
    }

    /**
     * Copies the field's type and reuses its name byte array itself, so both objects share one
     * array.
     */
    public ParameterInfo(FieldInfo defaultParam) {
        type = defaultParam.type;
        nameBytes = defaultParam.nameBytes;
    }

    @Override
    public String toString() {
        return type + " " + new String(nameBytes);
    }
}
