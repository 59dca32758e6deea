/*
 * A single compile-time constant integer identifier for the main layout.
 */
package resources;

public final class LayoutIds {
    public static final int layoutMain = 2131558435;
}
