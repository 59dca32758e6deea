/*
 * Integer index constants alongside an array of nine attribute identifiers and a one-element extra
 * array.
 */
package resources;

public final class StyleableIds {
    public static final int indexZero = 0;
    public static final int indexOne = 1;
    public static final int indexTwo = 2;
    public static final int indexThree = 3;
    public static final int indexFour = 4;

    public static final int indexEight = 8;
    public static final int indexAltZero = 0;

    /**
     * Nine entries, so positions 0 through 8 are in range; indexEight is the last valid index.
     */
    public static final int[] attrIds = {
        2130968663,
        2130968666,
        2130968667,
        2130968669,
        2130968670,
        2130968779,
        2130968983,
        2130968989,
        2130969594,
    };

    public static final int[] extraAttrIds = {
        2130969171
    };
}
