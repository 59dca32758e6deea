/*
 * Contract for a long task that receives progress strings through update and can be stopped
 * through cancel.
 */
package app.io;

public interface CancellableJob {
    void cancel();
    boolean isRunning();
    void update(String message);
}
