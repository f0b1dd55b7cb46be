package io.proton.cache;

import java.io.IOException;

/**
 * The key-value cache interface used by Proton
 *
 * @param <K> the key type
 * @param <M> the extra meta type
 */
public interface Cache<K, M> {
    /**
     * Create a cache builder
     * @return the builder instance
     */
    static CacheBuilder<Object, Object> builder() {
        // Returns a builder typed on Object; build() narrows the key and meta types at the call
        // site.
        return new CacheBuilder<>();
    }

    /**
     * If the specified cached key exists in the underlying cache
     *
     * @param key the specified cache key
     * @return true or false
     */
    boolean contains(K key) throws IOException;

    /**
     * Get the reader by the specified cache key, if not found, return <em>null</em>
     *
     * @param key the specified cache key
     * @return the data reader for the specified cache key
     */
    Reader<M> get(K key) throws IOException;

    /**
     * Put the byte array data into the underlying cache with the specified cache key and meta data
     *
     * @param key   the specified cache key
     * @param data  the byte array data to store into the cache
     * @param meta  the meta of the data in the cache
     * @return true if put the data in the cache successfully, otherwise false
     */
    default boolean put(K key, byte[] data, M meta) throws IOException {
        return put(key, data, meta, false); // default not pinned
    }

    /**
     * Put the byte array data into the underlying cache with the specified cache key and meta data
     * On a specified boolean indicating whether the data will be pinned or not in the cache
     *
     * @param key   the specified cache key
     * @param data  the byte array data to store into the cache
     * @param meta  the meta of the data in the cache
     * @param pin   true if pin the data in the cache, otherwise false
     * @return true if put the data in the cache successfully, otherwise false
     */
    default boolean put(K key, byte[] data, M meta, boolean pin) throws IOException {
        // Stores the whole array. A null data array fails here with a NullPointerException before
        // any writer is allocated.
        return put(key, data, 0, data.length, meta, pin);
    }

    /**
     * Put part of the byte array data into the underlying cache with the specified cache key and meta data
     *
     * @param key   the specified cache key
     * @param data  the byte array data to store into the cache
     * @param off   the start position in the specified byte array
     * @param n     the number of the bytes to store into the cache
     * @param meta  the meta of the data in the cache
     * @return true if put the data in the cache successfully, otherwise false
     */
    default boolean put(K key, byte[] data, int off, int n, M meta) throws IOException {
        return put(key, data, off, n, meta, false); // default not pinned
    }

    /**
     * Put part of the byte array data into the underlying cache with the specified cache key and meta data
     * On a specified boolean indicating whether the data will be pinned or not in the cache
     *
     * @param key   the specified cache key
     * @param data  the byte array data to store into the cache
     * @param off   the start position in the specified byte array
     * @param n     the number of the bytes to store into the cache
     * @param meta  the meta of the data in the cache
     * @param pin   true if pin the data in the cache, otherwise false
     * @return true if put the data in the cache successfully, otherwise false
     */
    default boolean put(K key, byte[] data, int off, int n, M meta, boolean pin) throws IOException {
        // allocate may return null, for example when the page cache policy declines an unpinned
        // key or no page can be found. put then reports false without writing anything.
        Writer<M> w = allocate(key, n, pin);
        if (w == null) {
            return false;
        }
        // Any failure in write or commit aborts the writer before the error is rethrown, so a
        // failed put never leaves an open writer behind.
        try {
            w.write(data, off, n);
            w.commit(meta);
            return true;
        } catch (Throwable e) {
            w.abort();
            // Precise rethrow lets this compile while catching Throwable, because the try block
            // can only throw IOException or unchecked errors.
            throw e;
        }
    }

    /**
     * Allocate a new un-pinned cache writer with the specified cache key and the maximum size of the data
     *
     * @param key   the specified cache key
     * @param size  the maximum allocation size of the data to store into the cache
     * @return the writer instance
     */
    default Writer<M> allocate(K key, int size) {
        // Per the contract above, the writer allocated here is unpinned.
        return allocate(key, size, false);
    }

    /**
     * Allocate a new cache writer with the specified cache key, size and pinned flag
     *
     * @param key   the specified cache key
     * @param size  the maximum allocation size of the data to store into the cache
     * @param pin   true if pin the data in the cache, otherwise false
     * @return the writer instance
     */
    Writer<M> allocate(K key, int size, boolean pin);

    /**
     * Un-pin the specified key, if the key does not exist in the cache, return false
     *
     * @param key the specified key
     * @return true if un-pin the key successfully, otherwise false
     */
    boolean unpin(K key);

    /**
     * Remove the specified key from the cache
     *
     * @param key the specified key
     * @return true if remove the key successfully, otherwise false
     */
    boolean remove(K key);

    /**
     * Destroy the underlying cache structure
     */
    void destroy();

    /**
     * Get the underlying cache metrics
     *
     * @return the cache stat instance
     */
    CacheStat stat();

    /**
     * Shutdown gracefully the underlying cache components (do NOT clean up the cache)
     */
    void shutdown();
}
