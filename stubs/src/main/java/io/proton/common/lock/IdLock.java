// Stand-in for the product's common module (io.proton.common.lock.IdLock), which no registry serves.
package io.proton.common.lock;

/**
 * A held lock on one id; close releases it.
 */
public interface IdLock extends AutoCloseable {
    @Override
    void close();
}
