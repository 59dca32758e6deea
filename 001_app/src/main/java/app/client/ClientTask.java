/*
 * Holds a request's outcome. Until setResult or setError marks it complete, callbacks wait in two
 * lists; after that, a newly added callback is posted at once with the stored value. Every method
 * synchronizes on the task, so registering and completing from different threads can't interleave.
 */
package app.client;

import android.os.Handler;
import android.os.Looper;

import app.callback.ErrorCallback;
import app.callback.ResultCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The pending result of a module store request. Callbacks added before or after it completes
 * run once, on the main thread.
 */
public class ClientTask<T> {

    private final List<ResultCallback<? super T>> successCallbacks = new ArrayList<>();
    private final List<ErrorCallback> errorCallbacks = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception error;

    public synchronized ClientTask<T> onSuccess(ResultCallback<? super T> callback) {
        if (!complete) {
            successCallbacks.add(callback);
        } else if (error == null) {
            post(() -> callback.onResult(result));
        }
        return this;
    }

    public synchronized ClientTask<T> onError(ErrorCallback callback) {
        if (!complete) {
            errorCallbacks.add(callback);
        } else if (error != null) {
            post(() -> callback.onError(error));
        }
        return this;
    }

    public synchronized void setResult(T result) {
        complete = true;
        this.result = result;
        for (ResultCallback<? super T> callback : successCallbacks) {
            post(() -> callback.onResult(result));
        }
    }

    public synchronized void setError(Exception error) {
        complete = true;
        this.error = error;
        for (ErrorCallback callback : errorCallbacks) {
            post(() -> callback.onError(error));
        }
    }

    /**
     * Callbacks are posted to the main looper rather than run inline, so they run after the
     * caller's lock is released.
     */
    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
