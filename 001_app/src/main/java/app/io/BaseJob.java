/*
 * Supplies the cancel state for CancellableJob: running starts true and cancel clears it, while
 * subclasses still supply update.
 */
package app.io;

public abstract class BaseJob implements CancellableJob {
    public boolean running = true;

    @Override
    public void cancel() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
