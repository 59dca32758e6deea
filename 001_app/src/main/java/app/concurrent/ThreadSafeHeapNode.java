/*
 * Element of a ThreadSafeHeap that records its owning heap and slot index.
 */
package app.concurrent;

public interface ThreadSafeHeapNode {
    ThreadSafeHeap<?> getHeap();

    void setIndex(int index);

    void setHeap(ThreadSafeHeap<?> heap);

    int getIndex();
}
