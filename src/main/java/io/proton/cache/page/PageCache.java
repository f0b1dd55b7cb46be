/*
 * Implements the Cache contract over a persistent meta store and a set of block stores, guarding
 * key operations with per-key read or write locks from a lock pool. Construction initializes the
 * meta store, opens the stores and replays the persisted items through MetaLoader before the lock
 * pool and evictor exist, so the policy and stats reflect earlier contents. Writes go through
 * allocate, which asks the policy to admit the key, opens a meta transaction and hands it to a
 * PageWriter; when no transaction can be opened it grows the stores or evicts keys. Reads hold a
 * policy reference until the PageReader releases it.
 */
package io.proton.cache.page;

import io.proton.cache.Cache;
import io.proton.cache.CacheStat;
import io.proton.cache.Listener;
import io.proton.cache.Reader;
import io.proton.cache.Writer;
import io.proton.cache.encoders.Encoder;
import io.proton.cache.page.meta.Item;
import io.proton.cache.page.meta.KVMeta;
import io.proton.cache.page.meta.Meta;
import io.proton.cache.page.meta.Txn;
import io.proton.cache.page.store.Store;
import io.proton.cache.policy.CachePolicy;
import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.lock.IdLock;
import io.proton.common.lock.IdLocks;
import io.proton.common.lock.LockMode;
import io.proton.common.lock.SimpleIdLocks;
import io.proton.common.util.CommonUtils;
import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;

/**
 * <p>
 * The page cache is composed of multiple block device stores, which constitutes of two
 * layers: meta layer and data layer. The metadata layer stores the persistent item positions
 * of all cached keys using a key-value meta store, meanwhile it logically splits the capacity
 * into different equal-size pages so that it can shard data into different pages. The data
 * layer is backed by a set of stores, each of which consists of an array of regions.
 *
 * @param <K> the key type
 * @param <M> the extra meta type
 * @see io.proton.cache.page.meta.Meta
 * @see StoreSet
 * @see io.proton.cache.policy.CachePolicy
 */
public class PageCache<K, M> implements Cache<K, M> {
    private final Encoder<K> keyEncoder;
    private final Encoder<M> metaEncoder;
    private final int pageSize;
    private final int maxEvictKeys;
    private final Meta meta;
    private final StoreSet storeSet;
    private final CacheStat stat;
    private final CachePolicy<K> policy;
    private final IdLocks<K> lockPool;
    private final RegionOps regionOps;
    private final Evictor<K, M> evictor;
    private final Listener<K, M> listener;

    @SuppressWarnings("unchecked")
    public PageCache(Conf conf,
                     Encoder<K> keyEncoder,
                     Encoder<M> metaEncoder,
                     Listener<K, M> listener) {
        Preconditions.checkNotNull(listener, "Listener must not be null");

        this.pageSize = conf.get(ConfKeys.PAGE_CACHE_PAGE_SIZE);
        this.maxEvictKeys = conf.get(ConfKeys.PAGE_CACHE_MAX_EVICT_KEYS);
        this.keyEncoder = keyEncoder;
        this.metaEncoder = metaEncoder;
        this.listener = listener;

        this.meta = new KVMeta();
        // The meta store must be initialized before StoreSet.create, which takes it, and before
        // MetaLoader scans it.
        this.meta.initialize(conf);

        this.storeSet = StoreSet.create(meta, conf);
        // Used bytes start from what the stores already report; MetaLoader then adds each loaded
        // item through onCacheKey.
        this.stat = new CacheStat("PageCache", storeSet.maxCapacity(), storeSet.usedSize());
        this.policy = CachePolicy.create(conf);

        MetaLoader<K, M> metaLoader = new MetaLoader<>(meta, policy, storeSet, pageSize, keyEncoder, metaEncoder, stat, listener);
        // Runs synchronously, so construction waits until every stored item has been visited and
        // free pages enqueued.
        metaLoader.load();

        this.lockPool = (IdLocks) new SimpleIdLocks();
        this.regionOps = new RegionOps(meta, storeSet, pageSize);

        int evictWorkers = conf.get(ConfKeys.PAGE_CACHE_EVICTOR_WORKERS);
        // The evictor is given this instance and calls back into cachePolicy() and remove().
        this.evictor = new Evictor<>(this, maxEvictKeys, evictWorkers);
    }

    @Override
    public boolean contains(K key) throws IOException {
        try (IdLock ignored = lockPool.get(key, LockMode.READ)) {
            return meta.get(encK(key)) != null;
        }
    }

    @Override
    public Reader<M> get(K key) throws IOException {
        Item item;
        Store store;
        try (IdLock ignored = lockPool.get(key, LockMode.READ)) {
            item = meta.get(encK(key));
            if (item == null) {
                this.stat.updateCacheMissCount(1L);
                return null;
            }
            // A hit records an access and a hit count; a miss only counts the miss and takes no
            // policy reference.
            policy.access(key);
            this.stat.updateCacheHitCount(1L);
            store = storeSet.get(item.addr().storeId());
            // ref the key, so the cache will not evict it
            policy.ref(key);
        }
        // The callback given to PageReader releases the policy reference; if building the reader
        // fails, the reference is released here before rethrowing so the key does not stay
        // referenced.
        try {
            return new PageReader<>(item.addr(), decM(item.extraData()), store, () -> policy.unref(key), this.stat);
        } catch (Exception e) {
            CommonUtils.runQuietly(() -> policy.unref(key));
            throw e;
        }
    }

    @Override
    public Writer<M> allocate(K key, int size, boolean pin) {
        // Each item must fit in one page; for example, with a page size of 4096 a request for 5000
        // bytes throws IllegalArgumentException instead of returning null.
        Preconditions.checkArgument(size <= pageSize,
                "Allocate size %s must be <= page size %s", size, pageSize);
        // Recorded before admission, so rejected keys still count as accessed; pinned writes skip
        // admission entirely.
        policy.access(key); // access the key in the policy
        if (!pin && !policy.admit(key)) {
            return null;
        }
        Txn txn = newWriteTxn(key, pin);
        if (txn != null) {
            try {
                Store store = storeSet.get(txn.addr().storeId());
                return new PageWriter<>(key,
                        txn,
                        metaEncoder,
                        store,
                        lockPool,
                        pin,
                        policy,
                        stat,
                        listener);
            } catch (Exception e) {
                // Aborts the transaction if the store lookup or writer construction throws, so it
                // is not left open.
                CommonUtils.runQuietly(txn::abort);
                throw e;
            }
        }
        // Also null when no transaction could be opened even after growing or evicting, which
        // makes Cache.put return false.
        return null;
    }

    /**
     * Tries at most two transactions: first directly, then after either adding a new region or,
     * when none can be added, evicting keys. A pinned write waits for a full eviction run; an
     * unpinned one only triggers a run in the background, so its second attempt may still get
     * null.
     */
    private Txn newWriteTxn(K key, boolean pin) {
        Txn txn = meta.newTxn(encK(key), pin);
        if (txn != null) {
            return txn;
        } else {
            // check if we can allocate a new region
            long newSize = regionOps.allocateNewRegion();
            if (newSize > 0L) {
                // A positive result is the size of the new region, added to the used-bytes stat
                // before retrying.
                this.stat.updateUsedBytes(newSize);
                return meta.newTxn(encK(key), pin);
            } else {
                // try to evict some keys
                if (pin) {
                    evictor.syncExec();
                } else {
                    evictor.asyncExec();
                }
                return meta.newTxn(encK(key), pin);
            }
        }
    }

    @Override
    public boolean unpin(K key) {
        try (IdLock ignored = lockPool.get(key, LockMode.WRITE)) {
            // The policy reference is dropped only when the meta store reports the unpin
            // succeeded, and policy.unref's result becomes the return value.
            if (meta.unpin(encK(key))) {
                return policy.unref(key);
            }
            return false;
        }
    }

    @Override
    public boolean remove(K key) {
        try (IdLock ignored = lockPool.get(key, LockMode.WRITE)) {
            // The policy decides first; if it refuses, the meta item stays and false is returned.
            // Stats and the listener are updated only when the meta store actually held an item.
            if (policy.removeKey(key)) {
                Item item = meta.remove(encK(key));
                if (item != null) {
                    stat.onEvictKey(item.addr().size());
                    listener.onEvicted(key, decM(item.extraData()));
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        }
    }

    @Override
    public void destroy() {
        meta.destroy();
        policy.close();
        storeSet.destroy();
    }

    @Override
    public CacheStat stat() {
        return stat;
    }

    @Override
    public void shutdown() {
        // Each component is closed quietly so a failure in one does not stop the rest; unlike
        // destroy, no destroy method is called on meta or the stores.
        CommonUtils.runQuietly(meta::shutdown);
        CommonUtils.runQuietly(storeSet::close);
        CommonUtils.runQuietly(policy::close);
        CommonUtils.runQuietly(((Closeable) lockPool)::close);
        CommonUtils.runQuietly(evictor::close);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("pageSize", pageSize)
                .add("maxEvictSize", maxEvictKeys)
                .toString();
    }

    /**
     * The encoded bytes are the identity under which items are stored in meta, so equal keys must
     * encode to equal bytes.
     */
    private byte[] encK(K key) {
        return keyEncoder.encode(key);
    }

    private M decM(byte[] data) {
        return metaEncoder.decode(data);
    }

    public StoreSet storeSet() {
        return storeSet;
    }

    /**
     * Used by Evictor to pick the keys to evict.
     */
    public CachePolicy<K> cachePolicy() {
        return policy;
    }

    public RegionOps regionOps() {
        return regionOps;
    }

    public Evictor<K, M> evictor() {
        return evictor;
    }
}
