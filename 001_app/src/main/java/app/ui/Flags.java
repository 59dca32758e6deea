/*
 * Holds one global mutable switch, false until some code sets it.
 */
package app.ui;

public class Flags {
    public static boolean enabled = false;
}
