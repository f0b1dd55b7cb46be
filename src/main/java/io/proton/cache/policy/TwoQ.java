/*
 * Splits cached keys between two queues and uses a frequency sketch to admit and move them: access
 * feeds the sketch, admit compares a key's estimate with l1MinAccess, and addKey enters new keys
 * in l1. ref promotes an l1 key to l2 once its estimate reaches l2MinAccess, then may swap an l1
 * entry with an l2 entry. Only idle keys are removed or offered for eviction, and l1 keys come
 * first.
 */
package io.proton.cache.policy;

import io.proton.cache.utils.DequeMap;
import io.proton.cache.utils.Entry;
import io.proton.cache.utils.LinkedDequeMap;
import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.Iterators;
import io.proton.shaded.com.google.common.collect.Queues;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

public class TwoQ<K> implements CachePolicy<K> {
    private final DequeMap<K, KeyState> l1;
    private final DequeMap<K, KeyState> l2;
    private int l1MinAccess;
    private int l2MinAccess;
    private FrequencySketch<K> frequency;

    public TwoQ() {
        l1 = new LinkedDequeMap<>();
        l2 = new LinkedDequeMap<>();
    }

    @Override
    public synchronized void initialize(Conf conf) {
        this.l1MinAccess = conf.get(ConfKeys.PAGE_CACHE_POLICY_L1_MIN_ACCESS);
        this.l2MinAccess = conf.get(ConfKeys.PAGE_CACHE_POLICY_L2_MIN_ACCESS);
        this.frequency = new FrequencySketch<>();
        // initialize must run before any other method, since access, admit and ref all read the
        // sketch it creates.
        this.frequency.ensureCapacity(65536);
    }

    /**
     * Package-level access to the sketch; it is returned without taking the instance lock.
     */
    FrequencySketch<K> frequency() {
        return frequency;
    }

    @Override
    public synchronized void access(K key) {
        frequency.increment(key);
    }

    @Override
    public synchronized boolean admit(K key) {
        // With l1MinAccess 2, a key whose estimate is 1 is refused; the sketch counts access calls
        // whether or not the key is cached.
        return frequency.frequency(key) >= l1MinAccess;
    }

    @Override
    public synchronized boolean ref(K key) {
        // l1 is checked first; a promoted key keeps its KeyState, so its reference count moves
        // with it to l2.
        KeyState state1 = l1.get(key, true);
        if (state1 != null) {
            state1.retain();
            tryPromote(key, state1);
            trySwap();
            return true;
        }

        KeyState state2 = l2.get(key, true);
        if (state2 != null) {
            state2.retain();
            trySwap();
            return true;
        }

        return false;
    }

    private void tryPromote(K key, KeyState state) {
        // A key promoted here may be pulled straight back into l1 by the trySwap that ref calls
        // next.
        if (frequency.frequency(key) >= l2MinAccess) {
            KeyState removed = l1.remove(key);
            assert removed != null;
            l2.put(key, state);
        }
    }

    // Swaps the tail of l1 with the head of l2 when the l1 entry is accessed at least as often.
    private void trySwap() {
        Iterator<Entry<K, KeyState>> it1 = l1.reversedIter();
        Iterator<Entry<K, KeyState>> it2 = l2.iter();
        if (!(it1.hasNext() && it2.hasNext())) {
            return;
        }
        Entry<K, KeyState> e1 = it1.next();
        Entry<K, KeyState> e2 = it2.next();
        // Ties swap too: with an estimate of 4 for the l1 entry and 4 for the l2 entry, the two
        // exchange queues.
        if (frequency.frequency(e1.key()) >= frequency.frequency(e2.key())) {
            it1.remove();
            l2.put(e1.key(), e1.val());
            it2.remove();
            l1.put(e2.key(), e2.val());
        }
    }

    @Override
    public synchronized boolean unref(K key) {
        // Unlike ref, this passes false to get and neither touches the sketch nor rebalances the
        // queues.
        KeyState state1 = l1.get(key, false);
        if (state1 != null) {
            state1.release();
            return true;
        }

        KeyState state2 = l2.get(key, false);
        if (state2 != null) {
            state2.release();
            return true;
        }

        return false;
    }

    @Override
    public synchronized boolean addKey(K key) {
        if (l1.containsKey(key) || l2.containsKey(key)) {
            return false;
        }

        l1.put(key, new KeyState());
        return true;
    }

    @Override
    public synchronized boolean removeKey(K key) {
        KeyState state1 = l1.get(key, false);
        if (state1 != null) {
            // A referenced key stays in place and yields false, as does an absent key.
            return state1.idle() && l1.remove(key) != null;
        }
        KeyState state2 = l2.get(key, false);
        if (state2 != null) {
            return state2.idle() && l2.remove(key) != null;
        }

        return false;
    }

    @Override
    public synchronized int size() {
        return l1.size() + l2.size();
    }

    @Override
    public synchronized Queue<K> nextEvictKeys(int n) {
        Queue<K> queue = Queues.newArrayDeque();
        // All idle l1 keys come before any l2 key, and nothing is removed here.
        Iterator<Entry<K, KeyState>> it = Iterators.concat(l1.iter(), l2.iter());
        while (it.hasNext() && queue.size() < n) {
            Entry<K, KeyState> entry = it.next();
            K key = entry.key();
            KeyState state = entry.val();
            if (state.idle()) {
                queue.add(key);
            }
        }
        return queue;
    }

    @Override
    public synchronized void close() {
        // Only the queues are emptied; the sketch keeps its counts.
        l1.clear();
        l2.clear();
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
