/*
 * Holds one in-memory cache value with its metadata, a changeable pin flag and a count of open
 * readers. MemCache.get retains the entry and MemReader.close releases it, and MemCache.remove
 * refuses to drop an entry that is pinned or still referenced.
 */
package io.proton.cache.mem;

import java.util.concurrent.atomic.AtomicInteger;

public class Entry<M> {
    private final byte[] data;
    private final M meta;
    private volatile boolean pin;
    private final AtomicInteger ref = new AtomicInteger(0);

    public static <M> Entry<M> of(byte[] data, M meta, boolean pin) {
        return new Entry<>(data, meta, pin);
    }

    public Entry(byte[] data, M meta, boolean pin) {
        this.data = data;
        this.meta = meta;
        this.pin = pin;
    }

    public byte[] data() {
        return data;
    }

    public M meta() {
        return meta;
    }

    public boolean pin() {
        return pin;
    }

    public Entry<M> setPin(boolean pin) {
        this.pin = pin;
        return this;
    }

    public int readRefCnt() {
        return ref.get();
    }

    public Entry<M> retain() {
        ref.incrementAndGet();
        return this;
    }

    public Entry<M> release() {
        ref.decrementAndGet();
        return this;
    }
}
