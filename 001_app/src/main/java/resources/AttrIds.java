/*
 * Fixed integer identifiers for four attributes, held as compile-time constants.
 */
package resources;

public final class AttrIds {
    public static final int attrFirst = 2130968824;
    public static final int attrSecond = 2130968827;
    public static final int attrThird = 2130968983;
    public static final int attrFourth = 2130968989;
}
