/*
 * Compile-time constant integer identifiers for three dimension resources.
 */
package resources;

public final class DimenIds {

    public static final int dimenFirst = 2131165778;
    public static final int dimenSecond = 2131165779;
    public static final int dimenThird = 2131165780;
}
