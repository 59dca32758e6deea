/*
 * Wraps a continuation with a CoroutineDispatcher. It serves both as the continuation callers
 * resume and as the task the dispatcher runs. When resumeWith does not call the delegate in place,
 * the converted result waits in the state field until takeState hands it out. When it does call in
 * place, the thread context elements computed once into countOrElement are installed around the
 * call, and queued unconfined events are drained afterwards. The reusable-continuation field is
 * read by awaitReuse, getReusableContinuation, isReusable and cancelReusable.
 */
package app.concurrent;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.CoroutineStackFrame;

import kotlinx.coroutines.CancellableContinuationImpl;
import kotlinx.coroutines.CompletedWithCancellation;
import kotlinx.coroutines.CompletionStateKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.DebugKt;
import kotlinx.coroutines.DebugStringsKt;
import kotlinx.coroutines.DispatchedTask;
import kotlinx.coroutines.EventLoop;
import kotlinx.coroutines.ThreadLocalEventLoop;
import kotlinx.coroutines.internal.DispatchedContinuationKt;
import kotlinx.coroutines.internal.ThreadContextKt;

public final class DispatchedContinuation<T>
        extends DispatchedTask<T>
        implements CoroutineStackFrame, Continuation<T> {

    public final CoroutineDispatcher dispatcher;
    public final Continuation<T> delegate;
    /**
     * Holds the pending result between resumeWith and takeState; it is Symbols.undefined when
     * nothing is pending.
     */
    public Object state;
    /**
     * Computed once from the delegate's context, so each in-place resume passes the same value to
     * updateThreadContext.
     */
    public final Object countOrElement;
    /**
     * Holds null, the REUSABLE_CLAIMED marker or a CancellableContinuationImpl; it is volatile so
     * the spin in awaitReuse sees a change made by another thread.
     */
    private volatile Object _reusableCancellableContinuation;

    public DispatchedContinuation(CoroutineDispatcher dispatcher, Continuation<? super T> continuation) {
        // Starts with resume mode -1; resumeWith sets it to 0 before each handoff.
        super(-1);
        this.dispatcher = dispatcher;
        this.delegate = (Continuation<T>) continuation;
        this.state = Symbols.undefined;
        this.countOrElement = ThreadContextKt.threadContextElements(getContext());
        this._reusableCancellableContinuation = null;
    }

    @Override
    public CoroutineStackFrame getCallerFrame() {
        Continuation<T> continuation = this.delegate;
        // Lets stack-frame walks continue through the delegate; a delegate that is not a frame
        // ends the chain with null.
        return (continuation instanceof CoroutineStackFrame) ? (CoroutineStackFrame) continuation : null;
    }

    @Override
    public void cancelCompletedResult$kotlinx_coroutines_core(Object takenState, Throwable cause) {
        // Only CompletedWithCancellation states carry a handler; any other taken state is ignored.
        if (takenState instanceof CompletedWithCancellation)
            ((CompletedWithCancellation) takenState).onCancellation.invoke(cause);
    }

    /**
     * If dispatcher.isDispatchNeeded(context) holds, state is stored and the dispatcher takes
     * this task. Otherwise the task is queued when eventLoop.isUnconfinedLoopActive() holds, or
     * the delegate is resumed on this thread.
     */
    @Override
    public void resumeWith(Object result) {
        CoroutineContext context = this.delegate.getContext();
        Object state = CompletionStateKt.toState(result, (kotlin.jvm.functions.Function1) null);
        if (this.dispatcher.isDispatchNeeded(context)) {
            // state is stored before the handoff; takeState returns it once and resets it.
            this.state = state;
            this.resumeMode = 0;
            this.dispatcher.dispatch(context, this);
        } else {
            DebugKt.getASSERTIONS_ENABLED();
            EventLoop eventLoop = ThreadLocalEventLoop.INSTANCE.getEventLoop$kotlinx_coroutines_core();
            // A task queued here is later run by the processUnconfinedEvent drain of the outer
            // in-place call on this thread.
            if (eventLoop.isUnconfinedLoopActive()) {
                this.state = state;
                this.resumeMode = 0;
                eventLoop.dispatchUnconfined(this);
            } else {
                // decrementUseCount(true) runs once on every way out, even if handleFatalException throws.
                eventLoop.incrementUseCount(true);
                try {
                    CoroutineContext currentContext = getContext();
                    // The returned old state is what restoreThreadContext needs to undo the
                    // change.
                    Object oldState = ThreadContextKt.updateThreadContext(currentContext, this.countOrElement);
                    try {
                        this.delegate.resumeWith(result);
                        kotlin.Unit unit = kotlin.Unit.INSTANCE;
                    } finally {
                        ThreadContextKt.restoreThreadContext(currentContext, oldState);
                    }
                    // Drains events queued while the delegate ran, such as resumes queued by the
                    // unconfined branch, until processUnconfinedEvent reports none left.
                    do {
                    } while (eventLoop.processUnconfinedEvent());
                } catch (Throwable ex) {
                    // Any throwable from the resume or the drain goes to handleFatalException
                    // instead of propagating.
                    try {
                        handleFatalException(ex, null);
                    } catch (Throwable handlerError) {
                        eventLoop.decrementUseCount(true);
                        throw handlerError;
                    }
                }
                eventLoop.decrementUseCount(true);
            }
        }
    }

    @Override
    public Continuation<T> getDelegate$kotlinx_coroutines_core() {
        // The task's delegate is this object, so its context and caller frame come through the
        // wrapped continuation.
        return this;
    }

    @Override
    public StackTraceElement getStackTraceElement() {
        return null;
    }

    @Override
    public CoroutineContext getContext() {
        return this.delegate.getContext();
    }

    /**
     * Hands out the stored state once; Symbols.undefined marks that no state is pending.
     */
    @Override
    public Object takeState$kotlinx_coroutines_core() {
        Object state = this.state;
        if (DebugKt.getASSERTIONS_ENABLED() && state == Symbols.undefined) {
            throw new AssertionError();
        }
        // Because of the reset, a second take without a new resumeWith trips the assertion when
        // assertions are on.
        this.state = Symbols.undefined;
        return state;
    }

    /**
     * Busy-waits without yielding while the field equals REUSABLE_CLAIMED.
     */
    public final void awaitReuse() {
        do {
        } while (this._reusableCancellableContinuation == DispatchedContinuationKt.REUSABLE_CLAIMED);
    }

    public final CancellableContinuationImpl<?> getReusableContinuation() {
        Object obj = this._reusableCancellableContinuation;
        // Returns null both for null and for the REUSABLE_CLAIMED marker.
        return (obj instanceof CancellableContinuationImpl) ? (CancellableContinuationImpl<?>) obj : null;
    }

    public final boolean isReusable() {
        // True for any non-null value, including the claimed marker.
        return (this._reusableCancellableContinuation != null);
    }

    /**
     * Reads the field only after it has left REUSABLE_CLAIMED.
     */
    public final void cancelReusable() {
        awaitReuse();
        CancellableContinuationImpl<?> continuation = getReusableContinuation();
        // When no continuation is stored, nothing is detached.
        if (continuation != null)
            continuation.detachChild$kotlinx_coroutines_core();
    }

    @Override
    public String toString() {
        // Combines the dispatcher's toString with the delegate's debug string.
        return "DispatchedContinuation[" + this.dispatcher + ", " + DebugStringsKt.toDebugString(this.delegate) + "]";
    }

    static {
        AtomicReferenceFieldUpdater.newUpdater(DispatchedContinuation.class, Object.class, "_reusableCancellableContinuation");
    }
}
