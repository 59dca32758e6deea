/*
 * Task type for SafeRunner whose run may throw checked exceptions.
 */
package app.io;

public interface ThrowingRunnable {
    void run() throws Exception;
}
