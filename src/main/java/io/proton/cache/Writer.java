package io.proton.cache;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes one entry into the cache. Nothing is visible until commit; abort drops what was written.
 *
 * @param <M> the extra meta type
 */
public interface Writer<M> {

    /**
     * Write all remaining bytes of the buffer
     *
     * @param buf the source buffer
     */
    void write(ByteBuffer buf) throws IOException;

    /**
     * Write n bytes of the array starting at off
     *
     * @param data the source array
     * @param off  the start position in the array
     * @param n    the number of bytes to write
     */
    default void write(byte[] data, int off, int n) throws IOException {
        write(ByteBuffer.wrap(data, off, n));
    }

    /**
     * Drop the entry being written
     */
    void abort();

    /**
     * Make the written entry visible with the specified meta
     *
     * @param meta the extra meta of the entry
     */
    void commit(M meta) throws IOException;
}
