/*
 * Compile-time constant identifiers for three views, with consecutive values.
 */
package resources;

public final class ViewIds {
    public static final int viewFirst = 2131362385;
    public static final int viewSecond = 2131362386;
    public static final int viewThird = 2131362387;

}
