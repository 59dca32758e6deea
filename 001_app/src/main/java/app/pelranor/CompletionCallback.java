package app.pelranor;

/**
 * Called when a PelraNor session finishes, at most once per start.
 */
public interface CompletionCallback {
    void onComplete();
}
