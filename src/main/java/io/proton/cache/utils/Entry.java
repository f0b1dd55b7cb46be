/*
 * Declares accessors for the key and value of one pair, as DequeMap iterators yield.
 */
package io.proton.cache.utils;

public interface Entry<K, V> {
    K key();

    V val();
}
