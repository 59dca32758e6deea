package app.callback;

/**
 * Receives the failure of a request.
 */
public interface ErrorCallback {

    void onError(Exception e);
}
