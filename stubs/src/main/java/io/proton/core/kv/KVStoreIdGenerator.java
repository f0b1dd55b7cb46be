// Stand-in for the product's core KV module (io.proton.core.kv.KVStoreIdGenerator), which no registry serves.
package io.proton.core.kv;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Keeps the next id in the store under "#id/NAME", so the ids keep growing across restarts.
 */
public class KVStoreIdGenerator implements IdGenerator {
    private final KVStore kvstore;
    private final byte[] key;
    private final long start;

    public KVStoreIdGenerator(KVStore kvstore, String name, long start) {
        this.kvstore = kvstore;
        this.key = ("#id/" + name).getBytes(StandardCharsets.UTF_8);
        this.start = start;
    }

    @Override
    public synchronized long nextId() {
        byte[] data = kvstore.get(key);
        long id = data == null ? start : ByteBuffer.wrap(data).getLong();
        kvstore.put(key, ByteBuffer.allocate(Long.BYTES).putLong(id + 1).array());
        return id;
    }

    @Override
    public synchronized void reset() {
        kvstore.delete(key);
    }
}
