/*
 * Creates weak references that hold null and discards them at once, both when the class loads and
 * on each call.
 */
package app.ui;

import java.lang.ref.WeakReference;

public class WeakRefs {

    static {
        new WeakReference<>(null);
    }

    public static void createWeakRef() {
        new WeakReference<>(null);
    }
}
