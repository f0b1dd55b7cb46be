package io.proton.cache;

/**
 * The listener interface when an entry get cached or evicted in the cache
 * This interface can be used monitor the cache expire/evict case
 *
 * @param <K> the key type
 * @param <M> the metadata type
 */
public interface Listener<K, M> {
    /**
     * This raw-typed no-op instance is the builder default. It lets caches invoke callbacks
     * without null checks, and being stateless it can be shared.
     */
    Listener<?, ?> DUMMY_LISTENER = new Listener() {
        @Override
        public void onCached(Object key, Object m) {
        }
        @Override
        public void onEvicted(Object key, Object m) {
        }
    };

    /**
     * Callback notified when an entry cached
     *
     * @param key   the key
     * @param meta  the extra meta data
     */
    void onCached(K key, M meta);

    /**
     * Callback notified when an entry evicted
     *
     * @param key   the key
     * @param meta  the extra meta data
     */
    void onEvicted(K key, M meta);
}
