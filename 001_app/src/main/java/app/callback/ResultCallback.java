package app.callback;

/**
 * Receives the result of a request that succeeded.
 */
public interface ResultCallback<T> {

    void onResult(T result);
}
