// Stand-in for the product's core KV module (io.proton.core.kv.KVStore), which no registry serves.
package io.proton.core.kv;

/**
 * A byte key-value store whose keys compare bytewise.
 */
public interface KVStore {
    byte[] get(byte[] key);

    void put(byte[] key, byte[] val);

    void delete(byte[] key);

    /**
     * Iterates the key-values in key order from the scan's start key.
     */
    KVIter scan(Scan scan);

    /**
     * Drops all data.
     */
    void reset();

    /**
     * Closes the store and keeps its data.
     */
    void shutdown();
}
