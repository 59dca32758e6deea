/*
 * Abstract factory giving, per exception class, a Throwable-to-Throwable function.
 */
package app.concurrent;

public abstract class ExceptionCtorFactory {
    public abstract kotlin.jvm.functions.Function1<Throwable, Throwable> createConstructor(Class<? extends Throwable> rootCause);
}
