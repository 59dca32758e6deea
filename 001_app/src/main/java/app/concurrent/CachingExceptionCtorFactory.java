/*
 * Caches, per exception class, the constructor function built by ExceptionsConstructorKt.a. The
 * cache sits behind one static read-write lock shared by all instances. A lookup first tries the
 * cache under the read lock. On a miss it takes the write lock, checks again, then builds and
 * stores the function.
 */
package app.concurrent;

import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.internal.ExceptionsConstructorKt;

/**
 * Holds one Function1 per exception class; weak keys do not keep the classes alive.
 */
public final class CachingExceptionCtorFactory extends ExceptionCtorFactory {
    public static final CachingExceptionCtorFactory INSTANCE = new CachingExceptionCtorFactory();

    public static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public static final WeakHashMap<Class<? extends Throwable>, Function1<Throwable, Throwable>> cache = new WeakHashMap<>();

    @Override
    public Function1<Throwable, Throwable> createConstructor(Class<? extends Throwable> clz) {
        ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
        readLock.lock();
        Function1<Throwable, Throwable> cached;
        try {
            cached = cache.get(clz);
        } finally {
            readLock.unlock();
        }
        if (cached == null) {
            // Upgrade to the write lock: drop all read holds of this thread first, restore them afterwards
            ReentrantReadWriteLock.ReadLock lock1 = lock.readLock();
            // A ReentrantReadWriteLock read hold cannot be upgraded, so the write lock would wait
            // forever on this thread's own outer read holds. Those holds are dropped here and
            // retaken in the finally. When the thread already holds the write lock the count is 0,
            // because writeLock.lock() simply re-enters.
            int holdCount = lock.getWriteHoldCount() == 0 ? lock.getReadHoldCount() : 0;
            for (int i = 0; i < holdCount; i++)
                lock1.unlock();
            ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
            writeLock.lock();
            Function1<Throwable, Throwable> created;
            try {
                // Another thread may have stored a function between the read unlock and the write
                // lock; returning that one keeps a single function per class.
                Function1<Throwable, Throwable> existing = cache.get(clz);
                if (existing != null)
                    return existing;
                created = ExceptionsConstructorKt.a(clz);
                cache.put(clz, created);
            } finally {
                // Read holds are retaken before the write unlock, which the lock permits as a
                // downgrade.
                for (int i = 0; i < holdCount; i++)
                    lock1.lock();
                writeLock.unlock();
            }
            return created;
        }
        return cached;
    }
}
