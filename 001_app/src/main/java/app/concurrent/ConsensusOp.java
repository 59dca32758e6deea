/*
 * Runs a two-phase operation on an affected object whose outcome is fixed once. prepare computes a
 * decision, decide stores the first one by compare-and-set on _consensus, and complete is called
 * with the agreed value. Every thread that performs the same op sees the same result.
 */
package app.concurrent;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import kotlinx.coroutines.DebugKt;
import kotlinx.coroutines.internal.OpDescriptor;

public abstract class ConsensusOp<T> extends OpDescriptor {

    public static final AtomicReferenceFieldUpdater consensusUpdater =
            AtomicReferenceFieldUpdater.newUpdater(ConsensusOp.class, Object.class, "_consensus");

    private volatile Object _consensus = Symbols.noDecision;

    public abstract Object prepare(T paramT);

    public abstract void complete(T paramT, Object paramObject);

    public long getPriority() {
        return 0L;
    }

    public ConsensusOp<?> a() {
        return this;
    }

    @Override
    public final Object perform(Object affected) {
        Object consensus = this._consensus;
        if (consensus == Symbols.noDecision)
            consensus = decide(prepare((T) affected));
        complete((T) affected, consensus);
        return consensus;
    }

    public final Object decide(Object decision) {
        if (DebugKt.getASSERTIONS_ENABLED() && decision == Symbols.noDecision) {
            throw new AssertionError();
        }
        Object cur = this._consensus;
        if (cur != Symbols.noDecision)
            return cur;
        // Example: two threads decide A and B; if A's CAS wins, the B thread's CAS fails and it
        // returns A.
        return consensusUpdater.compareAndSet(this, Symbols.noDecision, decision) ? decision : this._consensus;
    }
}
