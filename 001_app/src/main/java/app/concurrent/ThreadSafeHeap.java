/*
 * Binary min-heap of nodes kept in a growable array. Each node records its heap and slot index, so
 * it can be removed directly. insert appends a node and sifts it up. removeAt moves the last node
 * into the hole, sifts it up or down, then detaches the removed node. remove, removeFirst and
 * peekSynchronized lock on the heap; the other methods take no lock themselves. The size is
 * volatile, so getSize and isEmpty read the latest write.
 */
package app.concurrent;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.DebugKt;

public class ThreadSafeHeap<T extends ThreadSafeHeapNode & Comparable<? super T>> {

    /**
     * Slot 0 holds the smallest node and the children of slot i sit at 2i+1 and 2i+2. Slots at or
     * past the size are null, so peek on an emptied heap returns null.
     */
    public T[] array;

    private volatile int _size = 0;

    public final void insert(T node) {
        // A node may sit in one heap at a time; with assertions on, inserting a node that already
        // has a heap fails.
        if (DebugKt.getASSERTIONS_ENABLED() && node.getHeap() != null) {
            throw new AssertionError();
        }
        node.setHeap(this);
        T[] nodes = ensureCapacity();
        int size = getSize();
        setSize(size + 1);
        nodes[size] = node;
        node.setIndex(size);
        siftUp(size);
    }

    public final T peek() {
        T[] nodes = this.array;
        return (nodes == null) ? null : nodes[0];
    }

    public final int getSize() {
        return this._size;
    }

    public final boolean isEmpty() {
        return (getSize() == 0);
    }

    public final T peekSynchronized() {
        synchronized (this) {
            return peek();
        }
    }

    public final T[] ensureCapacity() {
        T[] nodes = this.array;
        if (nodes == null) {
            // Growth example: the first insert allocates 4 slots; the fifth insert finds size 4 >=
            // length 4 and copies into 8.
            nodes = (T[]) new ThreadSafeHeapNode[4];
            this.array = nodes;
        } else if (getSize() >= nodes.length) {
            Object[] arrayOfObject = Arrays.copyOf(nodes, getSize() * 2);
            Intrinsics.checkNotNullExpressionValue(arrayOfObject, "copyOf(this, newSize)");
            nodes = (T[]) arrayOfObject;
            this.array = nodes;
        }
        return nodes;
    }

    public final boolean remove(T node) {
        boolean removed;
        synchronized (this) {
            ThreadSafeHeap<?> heap = node.getHeap();
            // A node with no heap, such as one already removed, yields false.
            if (heap == null) {
                removed = false;
            } else {
                int index = node.getIndex();
                if (DebugKt.getASSERTIONS_ENABLED() && index < 0) {
                    throw new AssertionError();
                }
                removeAt(index);
                removed = true;
            }
        }
        return removed;
    }

    public final T removeAt(int index) {
        if (DebugKt.getASSERTIONS_ENABLED() && getSize() <= 0) {
            throw new AssertionError();
        }
        T[] nodes = this.array;
        Intrinsics.checkNotNull(nodes);
        setSize(getSize() - 1);
        // When the removed slot is the last one, nothing moves; otherwise the last node fills the
        // hole. Example: with size 5, removing index 1 drops size to 4, swaps slots 1 and 4, then
        // compares the moved node with slot 0.
        if (index < getSize()) {
            swap(index, getSize());
            int parent = (index - 1) / 2;
            if (index > 0) {
                T current = nodes[index];
                Intrinsics.checkNotNull(current);
                T parentNode = nodes[parent];
                Intrinsics.checkNotNull(parentNode);
                // A moved node smaller than its parent can only go up; otherwise it may need to go
                // down.
                if (current.compareTo(parentNode) < 0) {
                    swap(index, parent);
                    siftUp(parent);
                } else {
                    siftDown(index);
                }
            } else {
                siftDown(index);
            }
        }
        // After the swap the removed node sits in the old last slot; that slot is cleared and the
        // node is detached with index -1.
        T result = nodes[getSize()];
        Intrinsics.checkNotNull(result);
        if (DebugKt.getASSERTIONS_ENABLED() && result.getHeap() != this) {
            throw new AssertionError();
        }
        result.setHeap(null);
        result.setIndex(-1);
        nodes[getSize()] = null;
        return result;
    }

    public final T removeFirst() {
        synchronized (this) {
            // Returns null when the heap is empty.
            return (getSize() > 0) ? removeAt(0) : null;
        }
    }

    public final void setSize(int value) {
        this._size = value;
    }

    public final void siftDown(int index) {
        while (true) {
            int child = index * 2 + 1;
            if (child >= getSize())
                return;
            T[] nodes = this.array;
            Intrinsics.checkNotNull(nodes);
            int right = child + 1;
            if (right < getSize()) {
                T rightNode = nodes[right];
                Intrinsics.checkNotNull(rightNode);
                T leftNode = nodes[child];
                Intrinsics.checkNotNull(leftNode);
                // Picks the smaller child; on a tie the left child is kept.
                if (rightNode.compareTo(leftNode) < 0)
                    child = right;
            }
            T current = nodes[index];
            Intrinsics.checkNotNull(current);
            T childNode = nodes[child];
            Intrinsics.checkNotNull(childNode);
            // Stops when the node is no larger than its smaller child, so equal keys do not move.
            if (current.compareTo(childNode) <= 0)
                return;
            swap(index, child);
            index = child;
        }
    }

    public final void siftUp(int index) {
        while (index > 0) {
            T[] nodes = this.array;
            Intrinsics.checkNotNull(nodes);
            int parent = (index - 1) / 2;
            T parentNode = nodes[parent];
            Intrinsics.checkNotNull(parentNode);
            T current = nodes[index];
            Intrinsics.checkNotNull(current);
            // Equal keys stop the climb, so a new node stays below an equal parent.
            if (parentNode.compareTo(current) <= 0)
                return;
            swap(index, parent);
            index = parent;
        }
    }

    public final void swap(int i, int j) {
        T[] nodes = this.array;
        Intrinsics.checkNotNull(nodes);
        T atJ = nodes[j];
        Intrinsics.checkNotNull(atJ);
        T atI = nodes[i];
        Intrinsics.checkNotNull(atI);
        nodes[i] = atJ;
        nodes[j] = atI;
        // Both nodes' indexes are updated so getIndex stays correct, which remove relies on.
        atJ.setIndex(i);
        atI.setIndex(j);
    }
}
