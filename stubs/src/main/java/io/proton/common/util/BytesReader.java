// Stand-in for the product's common module (io.proton.common.util.BytesReader), which no registry serves.
package io.proton.common.util;

import java.nio.ByteBuffer;

/**
 * Reads, in order, what BytesWriter wrote.
 */
public class BytesReader {
    private final ByteBuffer buf;

    public BytesReader(byte[] data) {
        this.buf = ByteBuffer.wrap(data);
    }

    public long getLong() {
        return buf.getLong();
    }

    public int getInt() {
        return buf.getInt();
    }

    public boolean getBoolean() {
        return buf.get() != 0;
    }

    public byte[] getBytes(int n) {
        byte[] data = new byte[n];
        buf.get(data);
        return data;
    }
}
