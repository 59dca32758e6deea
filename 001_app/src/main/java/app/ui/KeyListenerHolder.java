/*
 * Keeps one key listener in a static weak reference, which does not keep it alive, and forwards
 * chars to it.
 */
package app.ui;

import android.view.View;

import java.lang.ref.WeakReference;

public class KeyListenerHolder {
    public static WeakReference<View.OnKeyListener> listener = new WeakReference<>(null);

    public static void clear() {
        listener = new WeakReference<>(null);
    }

    public static void dispatchKey(char key) {
        View.OnKeyListener l = listener.get();
        // The char becomes the key code, and both the view and the event are null.
        if (l != null)
            l.onKey(null, key, null);
    }

    public static void setListener(View.OnKeyListener listener) {
        KeyListenerHolder.listener = new WeakReference<>(listener);
    }
}
