/*
 * Tracks cached keys in least-recently-used order, each with a reference count, and offers idle
 * keys for eviction oldest first. addKey places a new key as most recent and leaves an existing
 * key where it is. Every public method is synchronized on the instance, so the map needs no
 * further guard.
 */
package io.proton.cache.policy;

import io.proton.common.conf.Conf;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.Queues;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

public class LRU<K> implements CachePolicy<K> {
    private final Map<K, KeyState> cachedKeys;

    public LRU() {
        // access-ordered, so iteration starts at the least recently used key
        cachedKeys = new LinkedHashMap<>(16, 0.75f, true);
    }

    @Override
    public void initialize(Conf conf) {
    }

    @Override
    public synchronized void access(K key) {
    }

    @Override
    public synchronized boolean ref(K key) {
        // get moves the key to the most-recent end, so taking or dropping a reference also counts
        // as a use.
        KeyState state = cachedKeys.get(key);
        if (state == null) {
            return false;
        }

        state.retain();
        return true;
    }

    @Override
    public synchronized boolean unref(K key) {
        KeyState state = cachedKeys.get(key);
        if (state == null) {
            return false;
        }

        state.release();
        return true;
    }

    @Override
    public synchronized int size() {
        return cachedKeys.size();
    }

    @Override
    public synchronized boolean admit(K key) {
        // Every key is admitted and access does nothing, so order depends only on adds, refs and
        // unrefs.
        return true;
    }

    @Override
    public synchronized Queue<K> nextEvictKeys(int n) {
        Queue<K> queue = Queues.newArrayDeque();
        // Iteration starts at the least recently used key and does not reorder; referenced keys
        // are skipped and nothing is removed, so callers still call removeKey. An n of zero or
        // less gives an empty queue.
        Iterator<Map.Entry<K, KeyState>> it = cachedKeys.entrySet().iterator();
        while (it.hasNext() && queue.size() < n) {
            Map.Entry<K, KeyState> entry = it.next();
            K key = entry.getKey();
            KeyState state = entry.getValue();
            if (state.idle()) {
                queue.add(key);
            }
        }
        return queue;
    }

    @Override
    public synchronized boolean addKey(K key) {
        if (!cachedKeys.containsKey(key)) {
            cachedKeys.put(key, new KeyState());
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean removeKey(K key) {
        // True when the key was idle and removed, and also when it was absent; false only when it
        // is still referenced.
        KeyState newState = cachedKeys.computeIfPresent(key, (k, v) -> {
            if (v.idle()) {
                return null;
            }
            return v;
        });
        return newState == null;
    }

    @Override
    public synchronized void close() {
        cachedKeys.clear();
    }

    private static class KeyState {
        private final AtomicInteger ref;

        public KeyState() {
            ref = new AtomicInteger(0);
        }

        public boolean idle() {
            return ref.get() == 0;
        }

        public KeyState retain() {
            ref.incrementAndGet();
            return this;
        }

        public KeyState release() {
            int ret = ref.decrementAndGet();
            // The decrement happens first, then an unmatched release throws IllegalStateException.
            Preconditions.checkState(ret >= 0, "Reference count cannot be < 0");
            return this;
        }
    }
}
