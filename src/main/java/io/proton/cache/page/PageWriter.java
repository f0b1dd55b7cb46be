/*
 * Writes one cache value into the page reserved by a write transaction, counting the bytes
 * written, then either commits or aborts. Commit closes the store writer first. Then, under the
 * key's write lock, it records the item with its size and encoded meta, adds the key to the cache
 * policy and references it when pinned, updates statistics and notifies the listener. Abort closes
 * the writer and, under the same lock, hands the address back through the transaction. The store
 * writer is opened in the constructor at the transaction's address.
 */
package io.proton.cache.page;

import io.proton.cache.CacheStat;
import io.proton.cache.Listener;
import io.proton.cache.Writer;
import io.proton.cache.encoders.Encoder;
import io.proton.cache.page.meta.Txn;
import io.proton.cache.page.store.Store;
import io.proton.cache.page.store.StoreWriter;
import io.proton.cache.policy.CachePolicy;
import io.proton.common.lock.IdLock;
import io.proton.common.lock.IdLocks;
import io.proton.common.lock.LockMode;
import io.proton.common.util.CommonUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

public class PageWriter<K, M> implements Writer<M> {

    private final K key;
    private final Txn txn;
    private final Encoder<M> metaEncoder;
    private final StoreWriter writer;
    private final IdLocks<K> lockPool;
    private final boolean pin;
    private final CachePolicy<K> policy;
    private final CacheStat stat;
    private final Listener<K, M> listener;
    /**
     * Bytes handed to the writer so far; it becomes the item's stored size at commit.
     */
    private int wroteSize;

    public PageWriter(
            final K key,
            final Txn txn,
            final Encoder<M> metaEncoder,
            final Store store,
            final IdLocks<K> lockPool,
            final boolean pin,
            final CachePolicy<K> policy,
            final CacheStat stat,
            final Listener<K, M> listener
            ) {
        this.key = key;
        this.txn = txn;
        this.metaEncoder = metaEncoder;
        this.writer = store.newWriter(txn.addr());
        this.lockPool = lockPool;
        this.pin = pin;
        this.policy = policy;
        this.stat = stat;
        this.listener = listener;
    }

    @Override
    public void write(ByteBuffer buf) throws IOException {
        // Read before the write because writing advances the buffer's position, and every
        // remaining byte is counted as written.
        int n = buf.remaining();
        writer.write(buf);
        wroteSize += n;
    }

    @Override
    public void abort() {
        CommonUtils.runQuietly(writer::close);

        // Aborting under the key's write lock orders it against other holders of that key's lock.
        try (IdLock ignored = lockPool.get(key, LockMode.WRITE)) {
            txn.abort();
        }
    }

    @Override
    public void commit(M meta) throws IOException {
        // Closed before taking the lock, so a failing close throws before any item record, policy
        // or statistic changes.
        writer.close();
        try (IdLock ignored = lockPool.get(key, LockMode.WRITE)) {
            // The written size replaces the page size in the stored address; for example, 300
            // bytes into a 4096-byte page records size 300.
            txn.commit(wroteSize, metaEncoder.encode(meta));
            policy.addKey(key);
            // Pinned keys are referenced in the policy right after being added.
            if (pin) {
                policy.ref(key);
            }

            // statistics
            stat.onCacheKey(wroteSize);
            stat.updateWriteBytes(wroteSize);

            // notify
            listener.onCached(key, meta);
        }
    }
}
