package core;

import com.zennotor.igneous.fragments.dialog.InstallDialogFragment;

import java.util.HashMap;

/**
 * Keeps objects a Bundle can't hold (listeners, tasks, long texts) in memory and hands out int
 * keys for them, so a fragment's arguments or saved state carry only the key.
 */
public class ListenerRegistry {

    public static final HashMap<Integer, Object> objects = new HashMap<>();
    /**
     * Texts are kept apart from the objects, so clear() leaves them for the views restored after an
     * activity is recreated.
     */
    public static final HashMap<Integer, CharSequence> texts = new HashMap<>();
    public static int nextKey;

    public static synchronized int register(Object object) {
        objects.put(++nextKey, object);
        return nextKey;
    }

    /**
     * Lets a lambda be registered as an install task.
     */
    public static int register(InstallDialogFragment.Runnable task) {
        return register((Object) task);
    }

    public static synchronized Object get(int key) {
        return objects.get(key);
    }

    public static synchronized void clear() {
        objects.clear();
    }

    /**
     * Stores a copy of the text under its hash, which is returned as the key.
     */
    public static synchronized int hashText(CharSequence text) {
        String copy = String.valueOf(text);
        texts.put(copy.hashCode(), copy);
        return copy.hashCode();
    }

    public static int registerText(CharSequence text) {
        return hashText(text);
    }

    /**
     * Returns the text stored under the key, or null.
     */
    public static synchronized CharSequence getSavedText(int key) {
        return texts.get(key);
    }

    public static CharSequence lookupText(int key) {
        return getSavedText(key);
    }
}
