/*
 * Keeps cache entries on the heap in a concurrent map, with lookup-and-retain, unpin and removal
 * each done inside a single map compute call so they are atomic per key. Readers hold a reference
 * on their entry until closed, and MemWriter puts an entry into the map only on commit.
 */
package io.proton.cache.mem;

import io.proton.cache.Cache;
import io.proton.cache.CacheStat;
import io.proton.cache.Listener;
import io.proton.cache.Reader;
import io.proton.cache.Writer;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.Maps;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class MemCache<K, M> implements Cache<K, M> {
    private final ConcurrentMap<K, Entry<M>> map = Maps.newConcurrentMap();
    private final Listener<K, M> listener;

    public MemCache(Listener<K, M> listener) {
        Preconditions.checkNotNull(listener, "Listener must not be null");
        this.listener = listener;
    }

    @Override
    public boolean contains(K key) {
        return map.containsKey(key);
    }

    @Override
    public Reader<M> get(K key) {
        // Retaining inside computeIfPresent ties the lookup and the reference increment together,
        // so a concurrent remove cannot drop the entry in between; the returned reader must be
        // closed to give the reference back.
        Entry<M> e = map.computeIfPresent(key, (k, v) -> v.retain());
        if (e == null) {
            return null;
        }
        return new MemReader<>(e);
    }

    @Override
    public Writer<M> allocate(K key, int size, boolean pin) {
        // Never returns null, so the default Cache.put on this class either returns true or
        // throws.
        return new MemWriter<>(key, size, map, pin, listener);
    }

    @Override
    public boolean unpin(K key) {
        AtomicBoolean succ = new AtomicBoolean(false);
        map.computeIfPresent(key, (k, e) -> {
            // Yields true only when the entry exists and was pinned; an unpinned or absent key
            // gives false.
            if (e.pin()) {
                succ.set(true);
                return e.setPin(false);
            }
            succ.set(false);
            return e;
        });
        return succ.get();
    }

    @Override
    public boolean remove(K key) {
        AtomicBoolean succ = new AtomicBoolean(false);
        map.compute(key, (k, v) -> {
            // Absent, pinned or still-read entries stay in place and yield false; onEvicted fires
            // only for an entry actually dropped.
            if (v == null || v.pin() || (v.readRefCnt() > 0)) {
                succ.set(false);
                return v;
            } else {
                succ.set(true);
                listener.onEvicted(key, v.meta());
                return null;
            }
        });
        return succ.get();
    }

    @Override
    public void destroy() {
        // Clears without any onEvicted callbacks and without regard to pins or open readers.
        map.clear();
    }

    @Override
    public CacheStat stat() {
        return new CacheStat("MemCache", Long.MAX_VALUE, 0L);
    }

    @Override
    public void shutdown() {

    }
}
