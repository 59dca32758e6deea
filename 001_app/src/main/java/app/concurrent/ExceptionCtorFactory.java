package app.concurrent;

public abstract class ExceptionCtorFactory {
    /**
     * CachingExceptionCtorFactory caches the result for each class.
     */
    public abstract md.l_2<Throwable, Throwable> createConstructor(Class<? extends Throwable> rootCause);
}
