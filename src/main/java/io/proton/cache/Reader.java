package io.proton.cache;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * Reads one cached entry. The entry cannot be removed while its reader is open.
 *
 * @param <M> the extra meta type
 */
public interface Reader<M> extends Closeable {

    /**
     * @return the extra meta stored with the entry
     */
    M meta();

    /**
     * Sequential read into dst, continuing after the previous sequential read
     *
     * @param dst the destination buffer
     * @return the number of bytes read
     */
    int read(ByteBuffer dst) throws IOException;

    /**
     * Positional read into dst; it does not move the sequential position
     *
     * @param dst the destination buffer
     * @param pos the position within the entry
     * @return the number of bytes read
     */
    int read(ByteBuffer dst, int pos) throws IOException;

    /**
     * Transfer up to len bytes from position pos of the entry to the channel
     *
     * @param pos the position within the entry
     * @param len the maximum number of bytes to transfer
     * @param dst the destination channel
     * @return the number of bytes transferred
     */
    int transferTo(int pos, int len, WritableByteChannel dst) throws IOException;
}
