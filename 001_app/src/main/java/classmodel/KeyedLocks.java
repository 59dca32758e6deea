/*
 * Runs runnables that share a key one after another, while runnables with different keys can run
 * at the same time. monitorLock guards only the map lookup, and lock objects are never removed
 * from the map.
 */
package classmodel;

import java.util.HashMap;
import java.util.Map;

public class KeyedLocks {

    public static final Object monitorLock = new Object();
    public static final Map<Object, Object> locks = new HashMap<>();

    public static void runLocked(Object key, Runnable runnable) {
        Object lock;
        synchronized (monitorLock) {
            lock = locks.get(key);
            if (lock == null) {
                lock = new Object();
                locks.put(key, lock);
            }
        }
        synchronized (lock) {
            runnable.run();
        }
    }
}
