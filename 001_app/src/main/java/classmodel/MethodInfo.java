/*
 * Holds a method's name bytes, flags, return type and parameters, and marks it special when the
 * name equals LocalizedStrings.initName or clinitName.
 */
package classmodel;

import app.io.LocalizedStrings;

public class MethodInfo {
    public byte[] nameBytes;
    public short accessFlags;
    public Type2 returnType;
    public ParameterInfo[] parameters;
    public boolean special;

    public MethodInfo(ClassInfo declaringClass, Type2 returnType, short accessFlags, String name, ParameterInfo[] parameters) {
        this.returnType = returnType;
        this.accessFlags = accessFlags;
        this.parameters = parameters;
        nameBytes = name.getBytes();
        special = name.equals(LocalizedStrings.initName) || name.equals(LocalizedStrings.clinitName);
    }

    public boolean isSpecial() {
        return special;
    }

    /**
     * Joins the parameters with ", " and cuts the trailing separator, so two parameters give
     * "m(int a, long b)", while null or empty parameters give "m()".
     */
    public String toString() {
        StringBuilder buff = new StringBuilder();
        if (parameters != null) {
            for (ParameterInfo p : parameters) {
                buff.append(p).append(", ");
            }
        }
        return new String(nameBytes) + "(" + (buff.length()>0?new StringBuilder(buff.substring(0, buff.length() - 2)):buff) + ")";
    }
}
