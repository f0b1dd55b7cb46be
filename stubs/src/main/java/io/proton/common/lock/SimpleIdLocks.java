// Stand-in for the product's common module (io.proton.common.lock.SimpleIdLocks), which no registry serves.
package io.proton.common.lock;

import java.io.Closeable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * One read-write lock per id: readers of an id share, a writer excludes, other ids go on. A lock
 * is dropped once nobody holds or waits for it.
 */
public class SimpleIdLocks implements IdLocks<Object>, Closeable {
    private final Map<Object, Entry> locks = new ConcurrentHashMap<>();

    @Override
    public IdLock get(Object key, LockMode mode) {
        Entry entry = locks.compute(key, (k, v) -> {
            Entry e = v == null ? new Entry() : v;
            e.users++;
            return e;
        });
        Lock lock = mode == LockMode.READ ? entry.rw.readLock() : entry.rw.writeLock();
        lock.lock();
        return () -> {
            lock.unlock();
            locks.computeIfPresent(key, (k, v) -> --v.users == 0 ? null : v);
        };
    }

    @Override
    public void close() {
        locks.clear();
    }

    private static class Entry {
        private final ReentrantReadWriteLock rw = new ReentrantReadWriteLock();
        private int users;
    }
}
