/*
 * Holds a one-element array with a theme attribute resource id.
 */
package app.ui;

public final class Attrs {
    public static final int[] themeAttrs = new int[] {
        2130969720
    };
}
