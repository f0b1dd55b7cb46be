/*
 * Keeps a store's regions in memory as fixed-size direct buffers keyed by region id, and hands out
 * readers and writers bound to an address inside one region. initialize must run first, because it
 * sets the capacity, the region size and the used-size counter that isFull, newRegion and usedSize
 * read. newRegion and destroy are synchronized, so a capacity check and its counter update cannot
 * interleave with another region change.
 */
package io.proton.cache.page.store.mem;

import io.proton.cache.page.meta.Addr;
import io.proton.cache.page.store.Store;
import io.proton.cache.page.store.StoreOptions;
import io.proton.cache.page.store.StoreReader;
import io.proton.cache.page.store.StoreWriter;
import io.proton.common.util.CommonUtils;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.Lists;
import io.proton.shaded.com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class MemStore implements Store {
    public static final String SCHEME = "mem";

    /**
     * A concurrent map lets newReader and newWriter look regions up without the lock that
     * newRegion and destroy hold while changing it.
     */
    private final Map<Long, RegionMem> regions = Maps.newConcurrentMap();
    private long id;
    private long maxCapacity;
    private long regionSize;
    private AtomicLong usedSize;

    @Override
    public void initialize(long id, StoreOptions options) {
        this.id = id;
        this.maxCapacity = options.maxCapacity();
        this.regionSize = options.regionSize();
        this.usedSize = new AtomicLong(0);
    }

    @Override
    public String scheme() {
        return SCHEME;
    }

    @Override
    public long id() {
        return id;
    }

    @Override
    public boolean isFull() {
        // True when one more region would not fit: with maxCapacity 100 and regionSize 30, three
        // regions give 90 + 30 = 120 > 100, so the store is full.
        return usedSize.get() + regionSize > maxCapacity;
    }

    @Override
    public synchronized boolean newRegion(long rid) {
        // A duplicate id throws IllegalArgumentException; returning false is kept for running out
        // of capacity.
        Preconditions.checkArgument(!regions.containsKey(rid), "Region with id %s is already existed.", rid);
        if (isFull()) {
            return false;
        }

        // The counter grows only when a region is actually created here.
        regions.computeIfAbsent(rid, k -> {
            RegionMem region = new RegionMem(regionSize);
            usedSize.addAndGet(regionSize);
            return region;
        });
        return true;
    }

    @Override
    public List<Long> regionIds() {
        return Lists.newArrayList(regions.keySet());
    }

    @Override
    public long maxCapacity() {
        return maxCapacity;
    }

    @Override
    public long regionSize() {
        return regionSize;
    }

    @Override
    public long usedSize() {
        return usedSize.get();
    }

    @Override
    public StoreReader newReader(Addr addr) {
        RegionMem region = accessRegion(addr.regionId());
        return new MemStoreReader(region, addr);
    }

    @Override
    public StoreWriter newWriter(Addr addr) {
        RegionMem region = accessRegion(addr.regionId());
        return new MemStoreWriter(region, addr);
    }

    private RegionMem accessRegion(long regionId) {
        RegionMem region = regions.get(regionId);
        // An address naming an unknown or destroyed region fails here, before any reader or writer
        // exists.
        if (region == null) {
            throw new IllegalStateException(String.format("RegionMem cannot be null, regionId: %s", regionId));
        }
        return region;
    }

    @Override
    public synchronized void destroy() {
        // Buffers are freed and the map emptied before the counter is zeroed, so afterwards isFull
        // reports room for new regions again.
        regions.values().forEach(region -> CommonUtils.runQuietly(region::freeBuffer));
        regions.clear();
        usedSize.set(0);
    }

    @Override
    public synchronized void close() throws IOException {

    }
}
