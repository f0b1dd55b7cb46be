// Stand-in for the product's common module (io.proton.common.lock.IdLocks), which no registry serves.
package io.proton.common.lock;

public interface IdLocks<K> {
    /**
     * Blocks until the read or write lock of the key is held.
     */
    IdLock get(K key, LockMode mode);
}
