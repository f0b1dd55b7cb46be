/*
 * Declares a keyed map whose entries can be walked front to back with iter or back to front with
 * reversedIter; the default key and value views wrap those iterators lazily, calling them afresh
 * on each traversal.
 */
package io.proton.cache.utils;

import io.proton.shaded.com.google.common.collect.Iterators;

import java.util.Iterator;

public interface DequeMap<K, V> {

    V put(K key, V val);

    boolean containsKey(K key);

    default V get(K key) {
        // The one-argument lookup always passes promote as true.
        return get(key, true);
    }

    V get(K key, boolean promote);

    V remove(K key);

    int size();

    void clear();

    Iterator<Entry<K, V>> iter();

    default Iterable<K> keys() {
        return () -> Iterators.transform(iter(), Entry::key);
    }

    default Iterable<V> vals() {
        return () -> Iterators.transform(iter(), Entry::val);
    }

    Iterator<Entry<K, V>> reversedIter();

    default Iterable<K> reversedKeys() {
        return () -> Iterators.transform(reversedIter(), Entry::key);
    }

    default Iterable<V> reversedVals() {
        return () -> Iterators.transform(reversedIter(), Entry::val);
    }
}
