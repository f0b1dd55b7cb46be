/*
 * Declares the operations a cache uses to track keys, their reference counts and eviction order,
 * and builds the configured implementation.
 */
package io.proton.cache.policy;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;

import java.util.Queue;

public interface CachePolicy<K> {

    void initialize(Conf conf);

    void access(K key);

    boolean admit(K key);

    boolean ref(K key);

    boolean unref(K key);

    boolean addKey(K key);

    boolean removeKey(K key);

    int size();

    Queue<K> nextEvictKeys(int n);

    void close();

    static <K> CachePolicy<K> create(Conf conf) {
        try {
            // The class named by CACHE_POLICY_IMPL needs a no-argument constructor; it is
            // initialized before being returned, and any failure is wrapped in a RuntimeException.
            Class<?> clazz = Class.forName(conf.get(ConfKeys.CACHE_POLICY_IMPL));
            CachePolicy<K> cacheEvictPolicy = (CachePolicy<K>) clazz.getDeclaredConstructor().newInstance();
            cacheEvictPolicy.initialize(conf);
            return cacheEvictPolicy;
        } catch (Exception e) {
            throw new RuntimeException("Failed to create cache policy.", e);
        }
    }
}
