/*
 * Declares a Runnable that can also report a size as an int.
 */
package app.ui;

public interface SizedRunnable<T> extends Runnable {

    int size();
}
