/*
 * Records thread context elements with their saved values and restores them in reverse order. push
 * fills the parallel arrays at count, and resumeAll calls restoreThreadContext from the last slot
 * down.
 */
package app.concurrent;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.ThreadContextElement;

public final class ResumeStack {
    public final CoroutineContext context;
    public final Object[] values;
    public final ThreadContextElement<?>[] resumeHandles;

    public int count;

    public ResumeStack(CoroutineContext context, int capacity) {
        this.context = context;
        values = new Object[capacity];
        resumeHandles = new ThreadContextElement[capacity];
    }

    public final void push(ThreadContextElement<?> resumeHandle, Object value) {
        values[count] = value;
        // count grows by one per push; a push past capacity throws ArrayIndexOutOfBoundsException.
        resumeHandles[count++] = resumeHandle;
    }

    public final void resumeAll(CoroutineContext context) {
        // Walks the full capacity, and checkNotNull throws on an empty slot, so every slot must be
        // pushed first.
        for (int i = resumeHandles.length - 1; i >= 0; --i) {
            ThreadContextElement handle = resumeHandles[i];
            kotlin.jvm.internal.Intrinsics.checkNotNull(handle);
            handle.restoreThreadContext(context, values[i]);
        }
    }
}
