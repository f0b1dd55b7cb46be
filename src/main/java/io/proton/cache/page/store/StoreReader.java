package io.proton.cache.page.store;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * Reads bytes from one address area. Each pos argument is an offset from the start of that area,
 * not from the start of the underlying file.
 */
public interface StoreReader extends Closeable {

    /**
     * @param dst the destination buffer
     * @return bytes read
     * @throws IOException
     */
    int read(ByteBuffer dst) throws IOException;

    /**
     * @param dst the destination buffer
     * @param pos the position within the address area
     * @return bytes read
     * @throws IOException
     */
    int read(ByteBuffer dst, long pos) throws IOException;

    /**
     * @param pos the position within the address area
     * @param len the length to transfer
     * @param dst the write channel
     * @return bytes transferred
     * @throws IOException
     */
    long transferTo(long pos, long len, WritableByteChannel dst) throws IOException;

}
