/*
 * Rebuilds a page cache's in-memory state from its persisted meta store at startup. One pass over
 * the stored items registers each decoded key with the cache policy, counts it in the LoadResult
 * and CacheStat, and reports it to the listener as cached; pinned items also get a policy
 * reference. A second pass splits every region of every store into page-sized addresses, drops
 * those holding an item and enqueues the rest in the meta store as free pages.
 */
package io.proton.cache.page;

import io.proton.cache.CacheStat;
import io.proton.cache.Listener;
import io.proton.cache.encoders.Encoder;
import io.proton.cache.page.meta.Addr;
import io.proton.cache.page.meta.Item;
import io.proton.cache.page.meta.Meta;
import io.proton.cache.page.store.Store;
import io.proton.cache.policy.CachePolicy;
import io.proton.shaded.com.google.common.collect.Lists;
import io.proton.shaded.com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The meta data loader which scans all items in the meta data backend and rebuild
 * the page cache.
 */
public class MetaLoader<K, M> {
    private final static Logger LOG = LoggerFactory.getLogger(MetaLoader.class);

    private final Meta meta;
    private final CachePolicy<K> policy;
    private final StoreSet storeSet;
    private final int pageSize;
    private final Encoder<K> keyEncoder;
    private final Encoder<M> metaEncoder;
    private final CacheStat stat;
    private final Listener<K, M> listener;

    public MetaLoader(Meta meta,
                      CachePolicy<K> policy,
                      StoreSet storeSet,
                      int pageSize,
                      Encoder<K> keyEncoder,
                      Encoder<M> metaEncoder,
                      CacheStat stat,
                      Listener<K, M> listener) {
        this.meta = meta;
        this.policy = policy;
        this.storeSet = storeSet;
        this.pageSize = pageSize;
        this.keyEncoder = keyEncoder;
        this.metaEncoder = metaEncoder;
        this.stat = stat;
        this.listener = listener;
    }

    public LoadResult load() {
        long startTs = System.currentTimeMillis();
        LOG.info("Started to scan meta to rebuild the page cache.");

        List<Addr> addrs = Lists.newArrayList();
        LoadResult result = new LoadResult();

        try {
            meta.visitItems((id, item) -> {
                // The stored id is the encoded key, so keyEncoder must match the encoder used when
                // the items were written; the listener likewise gets meta decoded with
                // metaEncoder.
                K key = keyEncoder.decode(id);
                policy.addKey(key); // add the key into the cache policy
                result.updateItem(item);
                addrs.add(item.addr());
                if (item.pin()) {
                    policy.ref(key); // always keep the pinned items in the policy
                }
                stat.onCacheKey(item.addr().size());
                listener.onCached(key, metaEncoder.decode(item.extraData()));
                return true;
            });

            // rebuild the available blank pages
            Set<Addr> occupiedAddrs = addrs.stream()
                    .map(addr -> addr.newSize(pageSize))
                    .collect(Collectors.toSet());

            // Item addresses were resized to pageSize above so that removeAll can match them
            // against the page-sized addresses store.split returns; an item shorter than a page
            // still removes the whole page it starts at.
            for (Store store : storeSet.storeMap().values()) {
                for (long rid : store.regionIds()) {
                    Set<Addr> addresses = Sets.newHashSet(store.split(rid, pageSize));
                    addresses.removeAll(occupiedAddrs);
                    meta.enqueue(addresses);
                }
            }
            return result;
        } finally {
            long elapsedMillis = System.currentTimeMillis() - startTs;
            // Logged from finally, so the elapsed time and partial counts also appear when the
            // scan throws; milliseconds are divided by 1000.0 to print seconds.
            LOG.info("Finished to scan meta, elapsed time: {} (sec), statistics: {}", elapsedMillis / 1000.0, result);
        }
    }
}
