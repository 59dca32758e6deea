/*
 * Every entry point funnels into runSafely(task, orElse) or reportAndToast, so a failing task is
 * reported instead of thrown. Reporting prints the stack trace and passes the throwable to
 * Logger.recordException. Anything Throwable is caught, including Errors. Each task runs on the
 * calling thread except in post, which queues it on the main looper.
 */
package app.io;

import android.os.Handler;
import android.os.Looper;

import logging.Logger;
import com.google.android.material.snackbar.Snackbar;
import app.ui.SnackbarHelper;

/**
 * Util for running code and reporting exceptions instead of passing them on.
 */
public final class SafeRunner {

    /** Run {@code task} without passing exception. */
    public static void runSafely(ThrowingRunnable task) {
        runSafely(task, null);
    }

    /**
     * On failure, orElse runs first and the original throwable is reported after it. If orElse
     * itself throws, that error is reported before the original one.
     */
    public static void runSafely(ThrowingRunnable task, Runnable orElse) {
        try {
            task.run();
        } catch (Throwable throwable) {
            if (orElse != null) try {
                orElse.run();
            } catch (Throwable exceptionThrown) {
                reportError(exceptionThrown);
            }
            reportError(throwable);
        }
    }

    public static void run(ThrowingRunnable task) {
        runSafely(task, null);
    }

    public static void run(ThrowingRunnable task, Runnable orElse) {
        runSafely(task, orElse);
    }

    public static void runWithFallback(ThrowingRunnable task, Runnable orElse) {
        runSafely(task, orElse);
    }

    /** Runs {@code task} at once on the calling thread, like runSafely. */
    public static void execute(ThrowingRunnable task) {
        runSafely(task, null);
    }

    /**
     * Adapts a plain Runnable through a method reference so it goes through the same handling.
     */
    public static void runSafelySingle(Runnable task) {
        runSafely(task::run, null);
    }

    /** Runs {@code task} safely later, on the main thread. */
    public static void post(ThrowingRunnable task) {
        // A new main-looper Handler is made on each call; the task runs later, and errors are
        // reported on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> runSafely(task, null));
    }

    public static void handle(Throwable error) {
        reportError(error);
    }

    public static void log(Throwable error) {
        reportError(error);
    }

    public static void reportError(Throwable error) {
        reportAndToast(error, false);
    }

    /**
     * A snackbar appears only when traceToast is true and the message is non-empty. reportError
     * passes false, so it never shows one.
     */
    public static void reportAndToast(Throwable error, boolean traceToast) {
        error.printStackTrace();
        Logger.getInstance().recordException(error);
        if (traceToast && error.getMessage() != null && !error.getMessage().isEmpty()) {
            SnackbarHelper.postSnackbar(error.getMessage(), Snackbar.LENGTH_LONG);
        }
    }


}
