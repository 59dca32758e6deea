/*
 * Maps a one-byte tag to a localized primitive type name for display.
 */
package classmodel;

import app.io.LocalizedStrings;

public class PrimitiveType implements Type2 {
    public final byte tag;

    public PrimitiveType(byte tag) {
        this.tag = tag;
    }

    public String toString() {
        String st;
        // Only tags 4 through 11 have names, from LocalizedStrings.booleanType at 4 to longType at
        // 11; for example, tag 10 gives intType. Any other tag, including 0, prints as an empty
        // string, so an unknown tag shows nothing instead of failing.
        switch (tag) {

            case 4:
                st = LocalizedStrings.booleanType;
                break;
            case 5:
                st = LocalizedStrings.charType;
                break;
            case 6:
                st = LocalizedStrings.floatType;
                break;
            case 7:
                st = LocalizedStrings.doubleType;
                break;
            case 8:
                st = LocalizedStrings.byteType;
                break;
            case 9:
                st = LocalizedStrings.shortType;
                break;
            case 10:
                st = LocalizedStrings.intType;
                break;
            case 11:
                st = LocalizedStrings.longType;
                break;
            default:
                st = "";
                break;
        }
        return st;
    }
}
