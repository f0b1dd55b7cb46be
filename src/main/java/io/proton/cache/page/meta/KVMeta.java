/*
 * Keeps the cache's store records and item records in a key-value store, along with an in-memory
 * queue of free page addresses that writes draw from. Store records are keyed by URI and take IDs
 * from a persistent generator. Item records are keyed by cache ID and hold the page address, the
 * pin flag and the encoded metadata. A write takes an address through newTxn, and its transaction
 * either commits an item record or returns the address to the queue. Removing an unpinned item
 * puts its page back at full page size. initialize must run first, since it creates the store,
 * queue and generators.
 */
package io.proton.cache.page.meta;

import io.proton.cache.page.store.StoreOptions;
import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.CommonUtils;
import io.proton.core.kv.IdGenerator;
import io.proton.core.kv.KVIter;
import io.proton.core.kv.KVStore;
import io.proton.core.kv.KVStoreIdGenerator;
import io.proton.core.kv.KeyValue;
import io.proton.core.kv.Scan;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.Maps;
import io.proton.shaded.com.google.common.collect.Queues;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;

/**
 * KVMeta keeps the cache's meta in a KVStore and provides the APIs to manage it: the store
 * records and the item records.
 *
 * This class need to be thread safe, so all the store operations must be protected by some form of concurrency control.
 */
public class KVMeta implements Meta {

    /**
     * Counter names for the two KVStoreIdGenerators, so store IDs and region IDs advance
     * separately.
     */
    private static final String STORE_ID_NAME = "sid";
    private static final String REGION_ID_NAME = "rid";

    /**
     * Guards store record changes and listing. unpin and remove lock the instance instead, so
     * store and item operations never wait on each other.
     */
    private final Object storeLock = new Object();

    private int pageSize;

    private KVStore kvstore;

    /**
     * Lives only in memory: initialize creates it empty, and it fills only through enqueue, abort
     * and remove.
     */
    private Queue<Addr> freeQ;

    private IdGenerator storeIdGen;
    private IdGenerator regionIdGen;

    @Override
    public void initialize(Conf conf) {
        this.pageSize = conf.get(ConfKeys.PAGE_CACHE_PAGE_SIZE);
        this.kvstore = KVStoreBuilder.createKVStore(conf);

        this.freeQ = Queues.newConcurrentLinkedQueue();

        this.storeIdGen = new KVStoreIdGenerator(kvstore, STORE_ID_NAME, 1L);
        this.regionIdGen = new KVStoreIdGenerator(kvstore, REGION_ID_NAME, 1L);
    }

    @Override
    public StoreInfo addStore(StoreOptions options) {
        StoreInfo storeInfo;
        synchronized (storeLock) {
            byte[] skey = Keys.newSKey(options.uri());

            // The check and the put sit under the same lock, so two adds of one URI through this
            // instance cannot both pass.
            if (this.kvstore.get(skey) != null) {
                throw new IllegalStateException(String.format("Store options with uri %s is already existed.", options.uri()));
            }

            long storeId = this.storeIdGen.nextId();
            storeInfo = new StoreInfo(storeId, options);
            byte[] sval = PackUtil.packStoreInfo(storeInfo);
            kvstore.put(skey, sval);
        }
        return storeInfo;
    }

    @Override
    public StoreInfo updateStore(StoreOptions options) {
        StoreInfo newStoreInfo;
        synchronized (storeLock) {
            byte[] skey = Keys.newSKey(options.uri());
            byte[] data = this.kvstore.get(skey);

            if (data == null) {
                throw new IllegalStateException("Cannot locate the existing store info" + options);
            }

            StoreInfo oldStoreInfo = PackUtil.unpackStoreInfo(data);

            // Keeps the existing store ID and replaces only the options.
            newStoreInfo = new StoreInfo(oldStoreInfo.id(), options);
            byte[] sval = PackUtil.packStoreInfo(newStoreInfo);
            kvstore.put(skey, sval);
        }
        return newStoreInfo;
    }

    @Override
    public void removeStore(String uri) {
        synchronized (storeLock) {
            this.kvstore.delete(Keys.newSKey(uri));
        }
    }

    @Override
    public Map<String, StoreInfo> listStores() {
        synchronized (storeLock) {
            // All store keys share the 'S' prefix and sort together. The scan starts at the
            // smallest store key, and the loop ends at the first key outside that prefix.
            try (KVIter it = this.kvstore.scan(Scan.builder().startAt(Keys.MIN_STORE_KEY, false).build())) {
                Map<String, StoreInfo> result = Maps.newConcurrentMap();
                while (it.hasNext()) {
                    KeyValue kv = it.next();
                    if (!Keys.isSKey(kv.key())) {
                        break;
                    }

                    String uri = Keys.parseSKey(kv.key());
                    StoreInfo storeInfo = PackUtil.unpackStoreInfo(kv.val());

                    // A record whose embedded URI differs from the URI in its key fails with
                    // IllegalStateException.
                    Preconditions.checkState(Objects.equals(uri, storeInfo.options().uri()),
                            "The uri mismatched between the skey %s and StoreInfo's uri %s", uri, storeInfo.options().uri());
                    result.put(uri, storeInfo);
                }
                return result;
            }
        }
    }

    @Override
    public long nextRegionId() {
        return regionIdGen.nextId();
    }

    @Override
    public void enqueue(Collection<Addr> addrs) {
        if (!addrs.isEmpty()) {
            freeQ.addAll(addrs);
        }
    }

    @Override
    public Txn newTxn(byte[] id, boolean pin) {
        // When the queue is empty the result is null, and no write can start until more addresses
        // are enqueued.
        Addr addr = freeQ.poll();
        if (addr == null) {
            return null;
        }

        // The address has left the queue. It returns only through abort or through a later remove
        // of the committed item.
        return new WriteTxn(id, pin, addr);
    }

    @Override
    public synchronized boolean unpin(byte[] id) {
        // Read then write under the same lock as remove. Returns true only if the item existed and
        // was pinned.
        byte[] itemData = kvstore.get(Keys.newIKey(id));
        if (itemData != null) {
            Item item = PackUtil.unpackItem(itemData);
            if (item.pin()) {
                Item newItem = Item.of(item.addr(), false, item.extraData());
                kvstore.put(Keys.newIKey(id), PackUtil.packItem(newItem));
                return true;
            }
        }
        return false;
    }

    @Override
    public void visitItems(ItemVisitor visitor) {
        // Item keys share the 'I' prefix, so the scan starts at the smallest item key and the
        // check below ends it once the prefix changes.
        try (KVIter iter = kvstore.scan(Scan.builder().startAt(Keys.minIKey()).build())) {
            while (iter.hasNext()) {
                KeyValue kv = iter.next();
                if (!Keys.isIKey(kv.key())) {
                    // nothing to do, all the keys of items' start with {@code Keys.IKEY}.
                    break;
                }
                byte[] id = Keys.parseIKey(kv.key());
                Item item = PackUtil.unpackItem(kv.val());
                if (!visitor.visit(id, item)) {
                    // visitor decide to stop and finish the iterator
                    break;
                }
            }
        }
    }

    @Override
    public Item get(byte[] id) {
        byte[] value = kvstore.get(Keys.newIKey(id));
        if (value == null) {
            return null;
        }
        return PackUtil.unpackItem(value);
    }

    @Override
    public synchronized Item remove(byte[] id) {
        byte[] data = kvstore.get(Keys.newIKey(id));
        if (data != null) {
            Item item = PackUtil.unpackItem(data);
            // Pinned items stay, and null is returned just as for a missing item.
            if (!item.pin()) {
                kvstore.delete(Keys.newIKey(id));
                // The stored address was shrunk to the written length at commit, so the page goes
                // back at full page size; for example, an item of 300 bytes in a 4096-byte page
                // frees a 4096-byte address.
                freeQ.add(item.addr().newSize(pageSize));
                return item;
            }
        }
        return null;
    }

    @Override
    public void destroy() {
        // The null checks let destroy run before initialize or after shutdown has dropped the
        // generators.
        if (storeIdGen != null) {
            storeIdGen.reset();
        }
        if (regionIdGen != null) {
            regionIdGen.reset();
        }
        if (freeQ != null) {
            freeQ.clear();
        }
        if (this.kvstore != null) {
            this.kvstore.reset();
        }
    }

    @Override
    public void shutdown() {
        // Only the generators are dropped. The queue is cleared and the store shut down, with
        // failures in either suppressed by runQuietly.
        this.storeIdGen = null;
        this.regionIdGen = null;
        if (freeQ != null) {
            CommonUtils.runQuietly(freeQ::clear);
        }
        if (kvstore != null) {
            CommonUtils.runQuietly(kvstore::shutdown);
        }
    }

    /**
     * A transaction bound to one address already taken from the free queue. It takes no lock of
     * its own; PageWriter calls commit and abort while holding the key's write lock.
     */
    private class WriteTxn implements Txn {

        private final byte[] id;
        private final boolean pin;
        private final Addr addr;

        private WriteTxn(byte[] id, boolean pin, Addr addr) {
            this.id = id;
            this.pin = pin;
            this.addr = addr;
        }

        @Override
        public Addr addr() {
            return addr;
        }

        @Override
        public void commit(int size, byte[] meta) {
            // Overwrites any existing record for the same ID, storing the address cut to the
            // written size.
            KVMeta.this.kvstore.put(Keys.newIKey(id), PackUtil.packItem(Item.of(addr.newSize(size), pin, meta)));
        }

        @Override
        public void abort() {
            // Returns the address with the size it had when taken, which is the full page size for
            // queued addresses.
            KVMeta.this.freeQ.add(addr);
        }
    }
}
