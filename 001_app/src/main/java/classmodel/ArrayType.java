/*
 * Models an array type as one element type plus a dimension count, and toString prints the element
 * followed by one "[]" per dimension.
 */
package classmodel;

public class ArrayType implements Type2 {
    public Type2 elementType;
    public int dimensions;

    /**
     * Wrapping an ArrayType flattens it: wrapping int[] keeps element int and makes dimensions 2,
     * which then prints as int[][].
     */
    public ArrayType(Type2 elementType) {
        if (elementType instanceof ArrayType) {
            ArrayType type = (ArrayType) elementType;
            this.elementType = type.elementType;
            this.dimensions = type.dimensions + 1;
        } else {
            this.elementType = elementType;
            this.dimensions = 1;
        }
    }

    public String toString() {
        String t = String.valueOf(elementType);
        for (int i = dimensions; i > 0; i--) {
            t += "[]";
        }
        return t;
    }
}
