package app.concurrent;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.internal.ThreadContextKt;

import ud.i0_2;
import ud.l1_2;
import ud.n0_2;

import app.concurrent.f_2;

public final class DispatchedContinuation<T>
        extends i0_2<T>
        implements gd.b_2, ed.c_2<T> {

    public final CoroutineDispatcher dispatcher;
    public final ed.c_2<T> delegate;
    public Object state;
    public final Object countOrElement;
    private volatile Object _reusableCancellableContinuation;

    public DispatchedContinuation(CoroutineDispatcher dispatcher, ed.c_2<? super T> continuation) {
        super(-1);
        this.dispatcher = dispatcher;
        this.delegate = (ed.c_2<T>) continuation;
        this.state = f_2.a();
        // Computed once from the context and reused on each direct resumption.
        this.countOrElement = ThreadContextKt.b(getContext());
        this._reusableCancellableContinuation = null;
    }

    @Override
    public gd.b_2 b() {
        ed.c_2<T> continuation = this.delegate;
        return (continuation instanceof gd.b_2) ? (gd.b_2) continuation : null;
    }

    @Override
    public void c(Object takenState, Throwable cause) {
        if (takenState instanceof ud.q_2)
            ((ud.q_2) takenState).b.e(cause);
    }

    /**
     * If dispatcher.S(context) holds, state is stored and the dispatcher takes this task.
     * Otherwise the task is queued when eventLoop.a0() holds, or the delegate is resumed on this
     * thread.
     */
    @Override
    public void d(Object result) {
        CoroutineContext context = this.delegate.getContext();
        Object state = ud.s_2.d(result, null, 1, null);
        if (this.dispatcher.S(context)) {
            // state is stored before the handoff; j() returns it once and resets it.
            this.state = state;
            this.c = 0;
            this.dispatcher.Q(context, this);
        } else {
            ud.d0_2.a();
            n0_2 eventLoop = l1_2.a.a();
            if (eventLoop.a0()) {
                this.state = state;
                this.c = 0;
                eventLoop.W(this);
            } else {
                // U(true) runs exactly once on every way out, including when i() itself throws.
                eventLoop.Y(true);
                try {
                    CoroutineContext currentContext = getContext();
                    // The thread context is switched for the delegate call and restored in
                    // finally, even if the call throws.
                    Object oldState = ThreadContextKt.c(currentContext, this.countOrElement);
                    try {
                        this.delegate.d(result);
                        bd.j_2 unit = bd.j_2.a;
                    } finally {
                        ThreadContextKt.a(currentContext, oldState);
                    }
                    do {
                    } while (eventLoop.c0());
                } catch (Throwable ex) {
                    try {
                        i(ex, null);
                    } catch (Throwable handlerError) {
                        eventLoop.U(true);
                        throw handlerError;
                    }
                }
                eventLoop.U(true);
            }
        }
    }

    @Override
    public ed.c_2<T> e() {
        return this;
    }

    @Override
    public StackTraceElement f() {
        return null;
    }

    @Override
    public CoroutineContext getContext() {
        return this.delegate.getContext();
    }

    /**
     * Hands out the stored state once; f_2.a() marks that no state is pending.
     */
    @Override
    public Object j() {
        Object state = this.state;
        if (ud.d0_2.a() && state == f_2.a()) {
            throw new AssertionError();
        }
        this.state = f_2.a();
        return state;
    }

    /**
     * Busy-waits without yielding while the field equals f_2.b.
     */
    public final void awaitReuse() {
        do {
        } while (this._reusableCancellableContinuation == f_2.b);
    }

    public final ud.j_2<?> getReusableContinuation() {
        Object obj = this._reusableCancellableContinuation;
        return (obj instanceof ud.j_2) ? (ud.j_2<?>) obj : null;
    }

    public final boolean isReusable() {
        return (this._reusableCancellableContinuation != null);
    }

    /**
     * Reads the field only after it has left f_2.b.
     */
    public final void cancelReusable() {
        awaitReuse();
        ud.j_2<?> continuation = getReusableContinuation();
        if (continuation != null)
            continuation.n();
    }

    @Override
    public String toString() {
        return "DispatchedContinuation[" + this.dispatcher + ", " + ud.e0_2.c(this.delegate) + "]";
    }

    static {
        AtomicReferenceFieldUpdater.newUpdater(DispatchedContinuation.class, Object.class, "_reusableCancellableContinuation");
    }
}
