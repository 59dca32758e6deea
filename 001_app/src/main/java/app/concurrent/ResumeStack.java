package app.concurrent;

import kotlin.coroutines.CoroutineContext;

import ud.k1_2;

public final class ResumeStack {
    public final CoroutineContext context;
    public final Object[] values;
    public final k1_2<?>[] resumeHandles;

    public int count;

    /**
     * capacity bounds the number of push calls; one more push throws.
     */
    public ResumeStack(CoroutineContext context, int capacity) {
        this.context = context;
        values = new Object[capacity];
        resumeHandles = new k1_2[capacity];
    }

    public final void push(k1_2<?> resumeHandle, Object value) {
        values[count] = value;
        resumeHandles[count++] = resumeHandle;
    }

    /**
     * Walks all capacity slots in reverse, not just count, so every slot must have been pushed.
     */
    public final void resumeAll(CoroutineContext context) {
        for (int i = resumeHandles.length - 1; i >= 0; --i) {
            k1_2 handle = resumeHandles[i];
            nd.h_2.b(handle);
            handle.H(context, values[i]);
        }
    }
}
