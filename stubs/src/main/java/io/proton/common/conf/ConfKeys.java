// Stand-in for the product's common module (io.proton.common.conf.ConfKeys), which no registry serves.
package io.proton.common.conf;

import java.util.List;

/**
 * The keys the cache reads, each with its type and default.
 */
public final class ConfKeys {
    private ConfKeys() {
    }

    public static final Key<String> CACHE_POLICY_IMPL =
            new Key<>("cache.policy.impl", "io.proton.cache.policy.LRU");
    public static final Key<Integer> PAGE_CACHE_POLICY_L1_MIN_ACCESS =
            new Key<>("page.cache.policy.l1.min.access", 1);
    public static final Key<Integer> PAGE_CACHE_POLICY_L2_MIN_ACCESS =
            new Key<>("page.cache.policy.l2.min.access", 2);
    public static final Key<Integer> PAGE_CACHE_PAGE_SIZE =
            new Key<>("page.cache.page.size", 1 << 20);
    public static final Key<Integer> PAGE_CACHE_MAX_EVICT_KEYS =
            new Key<>("page.cache.max.evict.keys", 100);
    public static final Key<Integer> PAGE_CACHE_EVICTOR_WORKERS =
            new Key<>("page.cache.evictor.workers", 2);
    public static final Key<List<String>> PAGE_CACHE_STORE_OPTIONS =
            new Key<>("page.cache.store.options", List.of());
    public static final Key<String> PAGE_CACHE_KV_STORE_IMPL =
            new Key<>("page.cache.kv.store.impl", "io.proton.core.kv.RocksDBKVStore");
    public static final Key<String> PAGE_CACHE_KV_STORE_DATA_DIR =
            new Key<>("page.cache.kv.store.data.dir", "kv");
    public static final Key<String> DATA_SERVER_META_DIR =
            new Key<>("data.server.meta.dir", "meta");
    public static final Key<String> PAGE_CACHE_KV_STORE_ROCKSDB_OPTIONS =
            new Key<>("page.cache.kv.store.rocksdb.options", "");

    public static final class Key<T> {
        private final String name;
        private final T defaultValue;

        Key(String name, T defaultValue) {
            this.name = name;
            this.defaultValue = defaultValue;
        }

        public String name() {
            return name;
        }

        public T defaultValue() {
            return defaultValue;
        }
    }
}
