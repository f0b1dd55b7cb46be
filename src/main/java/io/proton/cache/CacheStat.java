/*
 * Holds the counters that one cache reports through stat(). The name and capacity are fixed,
 * usedBytes starts from a given value and every other counter starts at zero. Each update method
 * adds its argument with a single atomic add, so threads can update without a lock, but two
 * getters are never read together as one snapshot. onCacheKey and onEvictKey move the key count by
 * one and the byte count by the entry size, so callers that pair them for each key keep cachedKeys
 * and cachedBytes equal to the totals of live entries.
 */
package io.proton.cache;

import io.proton.shaded.com.google.common.base.MoreObjects;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread-safe counters of one cache. The update methods add the given delta.
 */
public class CacheStat {
    private final String name;
    private final long capacity;
    /**
     * Starts at the constructor value rather than zero. PageCacheTest expects 0 on a fresh store,
     * then one region's bytes for each region carved.
     */
    private final AtomicLong usedBytes;
    private final AtomicLong cachedKeys = new AtomicLong();
    private final AtomicLong cachedBytes = new AtomicLong();
    private final AtomicLong writeBytes = new AtomicLong();
    private final AtomicLong readBytes = new AtomicLong();
    private final AtomicLong hitCount = new AtomicLong();
    private final AtomicLong missCount = new AtomicLong();

    public CacheStat(String name, long capacity, long usedBytes) {
        this.name = name;
        this.capacity = capacity;
        this.usedBytes = new AtomicLong(usedBytes);
    }

    public void onCacheKey(long size) {
        cachedKeys.incrementAndGet();
        cachedBytes.addAndGet(size);
    }

    /**
     * Only right when size matches what onCacheKey got for the same key. Example: onCacheKey(100),
     * onCacheKey(200), onEvictKey(200) leaves 1 key and 100 bytes.
     */
    public void onEvictKey(long size) {
        cachedKeys.decrementAndGet();
        cachedBytes.addAndGet(-size);
    }

    public void updateWriteBytes(long n) {
        writeBytes.addAndGet(n);
    }

    public void updateReadBytes(long n) {
        readBytes.addAndGet(n);
    }

    public void updateCacheHitCount(long n) {
        hitCount.addAndGet(n);
    }

    public void updateCacheMissCount(long n) {
        missCount.addAndGet(n);
    }

    public void updateUsedBytes(long n) {
        usedBytes.addAndGet(n);
    }

    public String name() {
        return name;
    }

    public long capacity() {
        return capacity;
    }

    public long usedBytes() {
        return usedBytes.get();
    }

    public long cachedKeys() {
        return cachedKeys.get();
    }

    public long cachedBytes() {
        return cachedBytes.get();
    }

    public long writeBytes() {
        return writeBytes.get();
    }

    public long readBytes() {
        return readBytes.get();
    }

    public long hitCount() {
        return hitCount.get();
    }

    public long missCount() {
        return missCount.get();
    }

    @Override
    public String toString() {
        // Passes the AtomicLong objects, whose toString prints the current value, so each counter
        // is read separately while the string is built.
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("capacity", capacity)
                .add("usedBytes", usedBytes)
                .add("cachedKeys", cachedKeys)
                .add("cachedBytes", cachedBytes)
                .add("writeBytes", writeBytes)
                .add("readBytes", readBytes)
                .add("hitCount", hitCount)
                .add("missCount", missCount)
                .toString();
    }
}
