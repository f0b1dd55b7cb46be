package io.proton.cache.page;

import io.proton.cache.page.meta.Addr;
import io.proton.cache.page.meta.Meta;
import io.proton.cache.page.store.Store;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Carves new regions out of stores and splits each into page-sized addresses on the meta's free
 * queue.
 */
public class RegionOps {

    private static final Logger LOG = LoggerFactory.getLogger(RegionOps.class);

    private final Meta meta;
    private final StoreSet storeSet;
    private final int pageSize;

    private final AtomicBoolean isAllocatorBusy = new AtomicBoolean(false);

    public RegionOps(Meta meta, StoreSet stores, int pageSize) {
        this.meta = meta;
        this.storeSet = stores;
        this.pageSize = pageSize;
    }

    /**
     * Allocate a new region and put its addresses to the free Queue to allocate the address to write.
     *
     * It selects one non-full {@link Store} and attempts to allocate a new region on it.
     *
     * @return the allocated region size
     */
    public long allocateNewRegion() {
        long size = 0L;
        // Only one thread allocates at a time. A caller that loses the race returns 0 at once
        // instead of waiting.
        if (isAllocatorBusy.compareAndSet(false, true)) {
            try {

                // select on store to allocate a region
                Store store = storeSet.selectStore();
                if (store == null) {
                    // Returns 0 when the set is empty or every store is full.
                    return size;
                }

                // attempt to allocate the region
                long regionId = meta.nextRegionId();
                if (store.newRegion(regionId)) {

                    size = store.regionSize();

                    // create the region's all addrs put it to the free Queue.
                    List<Addr> addrs = createAddrs(store.id(), regionId, store.regionSize(), pageSize);
                    meta.enqueue(addrs);
                }
            } catch (Exception e) {
                // The size is returned as set so far, which is 0 unless the failure came after
                // newRegion succeeded.
                LOG.warn("Failed to allocate new region", e);
            } finally {
                // Cleared in finally so that a failed attempt does not block later allocations.
                isAllocatorBusy.set(false);
            }
        } else {
            LOG.info("RegionOps is busying allocating new region by others, let's skip to allocate in this round.");
        }

        return size;
    }

    /**
     * @return the inner meta
     */
    public Meta meta() {
        return meta;
    }

    /**
     * Every address gets the full pageSize; the tail shorter than a page is left unused. For
     * example, region 10 and page 4 give mod 2 and offsets 0 and 4. A region smaller than a page
     * gives an empty list.
     */
    static List<Addr> createAddrs(long storeId, long regionId, long regionSize, int pageSize) {
        Preconditions.checkArgument(regionSize > 0, "Region size %s must be positive.", regionSize);
        Preconditions.checkArgument(pageSize > 0, "Page size %s must be positive.", pageSize);

        long mod = regionSize % pageSize;
        // just warn, because the remaining size will be wasted.
        if (mod != 0) {
            LOG.warn("The page size {} isn't aligned with region size {}, which will waste {} byte size in region ID {}.",
                    pageSize, regionSize, mod, regionId);
        }

        List<Addr> addrs = Lists.newArrayList();
        for (long off = 0; off < regionSize - mod; off += pageSize) {
            addrs.add(Addr.of(storeId, regionId, off, pageSize));
        }
        return addrs;
    }
}
