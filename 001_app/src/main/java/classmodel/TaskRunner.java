/*
 * Runs submitted tasks one at a time on one worker thread and passes each result, with the class
 * given to submit, to every registered listener. A listener also handed to addPendingListener is
 * removed from the listeners after the round in which it is notified. init must run before any
 * other static method, since each one dereferences instance.
 */
package classmodel;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

 public class TaskRunner {
    public final static Object lock = new Object();
    public final ThreadPoolExecutor executor;
    public final ArrayList<ResultListener> pendingListeners = new ArrayList<>();
    public final ArrayList<ResultListener> listeners;
    public static TaskRunner instance;

    public TaskRunner() {
        executor = createExecutor();
        listeners = new ArrayList<>();
    }

    public static void addListener(ResultListener listener) {
        synchronized (lock) {
            instance.listeners.add(listener);
        }
    }

    public static void removeListener(ResultListener listener) {
        synchronized (lock) {
            instance.listeners.remove(listener);
        }
    }

    public static void addPendingListener(ResultListener listener) {
        synchronized (lock) {
            instance.pendingListeners.add(listener);
        }
    }

    public static ThreadPoolExecutor createExecutor() {
        // One core thread and an unbounded queue, so tasks run strictly in the order submitted and
        // never in parallel.
        return new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    }

    public static void init() {
        if (instance == null) {
            instance = new TaskRunner();
        }
    }

    public static void runAndNotify(Task task, Class targetClass) {
        Object result = task.run();
        // Listeners are called while lock is held, so addListener from another thread waits for
        // the round to end. An exception from one listener is swallowed, and the remaining
        // listeners still run.
        synchronized (lock) {
            for (ResultListener listener : instance.listeners) {
                try {
                    listener.onResult(targetClass, result);
                } catch (Exception e) {
                }
            }
            // Removal happens after the loop, because changing listeners while iterating over it
            // would throw.
            for (ResultListener listener : instance.pendingListeners) {
                instance.listeners.remove(listener);
            }
        }
    }
    public interface ResultListener<T> {
        void onResult(Class<?> cls, T result);
    }

    public interface Task<T> {
        T run();
    }
    public static <T> void  submit(Task<T> task, Class<?> targetClass) {
        instance.executor.execute(() -> runAndNotify(task, targetClass));
    }
}
