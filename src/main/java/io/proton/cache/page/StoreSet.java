package io.proton.cache.page;

import io.proton.cache.page.meta.Meta;
import io.proton.cache.page.meta.StoreInfo;
import io.proton.cache.page.store.Store;
import io.proton.cache.page.store.StoreFactory;
import io.proton.cache.page.store.StoreOptions;
import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.CommonUtils;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.Lists;
import io.proton.shaded.com.google.common.collect.Maps;

import java.io.Closeable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * A set contains several {@link Store}s.
 *
 * A {@link Store} is used to allocate new regions and write cache items.
 */
public class StoreSet implements Closeable {

    /**
     * Concurrent map, so lookups may run alongside close or destroy.
     */
    private final Map<Long, Store> storeMap = Maps.newConcurrentMap();

    private StoreSet(Map<Long, Store> stores) {
        storeMap.putAll(stores);
    }

    /**
     * Get the store according to the store ID
     * @param storeId the store's ID.
     * @return {@link Store} with {@code storeId}.
     */
    public Store get(long storeId) {
        // An unknown ID throws instead of returning null.
        Store store = storeMap.get(storeId);
        Preconditions.checkNotNull(store, "Store cannot be null, storeId: %d", storeId);
        return store;
    }

    /**
     * @return the mapping of store ID to {@link Store}.
     */
    public Map<Long, Store> storeMap() {
        // Returns the live map, not a copy.
        return storeMap;
    }


    /**
     * The random order spreads new regions across stores. Returns null when every store is full or
     * the set is empty.
     */
    public Store selectStore() {
        List<Store> stores = Lists.newArrayList(storeMap.values());
        Collections.shuffle(stores, ThreadLocalRandom.current());
        for (Store s : stores) {
            if (!s.isFull()) {
                return s;
            }
        }
        return null;
    }

    public int size() {
        return storeMap.size();
    }

    /**
     * Release any operating system resources associated with the set.
     */
    @Override
    public void close() {
        for (Store s : storeMap.values()) {
            // Each store goes through runQuietly, so one failing close does not stop the rest.
            CommonUtils.runQuietly(s::close);
        }
        storeMap.clear();
    }

    /**
     * Clean all meta and data used by the set.
     */
    public void destroy() {
        for (Store s : storeMap.values()) {
            CommonUtils.runQuietly(s::destroy, true);
        }
        storeMap.clear();
    }

    /**
     * Opens one store per configured option string. A URI already known to the meta keeps its ID,
     * and a new URI is added. Stores recorded in the meta but absent from the config are not
     * opened.
     */
    public static StoreSet create(Meta meta, Conf conf) {
        Map<String, StoreInfo> metaStoreOptions = meta.listStores();
        Map<Long, StoreInfo> storeId2Options = Maps.newConcurrentMap();
        for (String optionStr : conf.get(ConfKeys.PAGE_CACHE_STORE_OPTIONS)) {
            StoreOptions opts = StoreOptions.parse(optionStr);
            // compute also puts the new info into metaStoreOptions, so a URI repeated in the
            // config reuses it instead of making addStore throw.
            StoreInfo storeInfo = metaStoreOptions.compute(opts.uri(),
                    (uri, info) -> info == null ? meta.addStore(opts) : info);
            // create the new store info if no match options in the meta found.
            storeId2Options.put(storeInfo.id(), storeInfo);
        }
        Map<Long, Store> storeMap = Maps.newConcurrentMap();
        try {
            for (StoreInfo storeInfo : storeId2Options.values()) {
                storeMap.put(storeInfo.id(), StoreFactory.create(storeInfo.id(), storeInfo.options()));
            }
        } catch (Throwable e) {
            // If any store fails to open, the ones already opened are closed and the error is
            // rethrown. Store records added to the meta remain.
            storeMap.values().forEach((store) -> CommonUtils.runQuietly(store::close));
            throw e;
        }

        return new StoreSet(storeMap);
    }

    public long maxCapacity() {
        return storeMap.values().stream().mapToLong(Store::maxCapacity).sum();
    }

    public long usedSize() {
        return storeMap.values().stream().mapToLong(Store::usedSize).sum();
    }
}
