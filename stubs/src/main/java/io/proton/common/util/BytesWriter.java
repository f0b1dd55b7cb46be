// Stand-in for the product's common module (io.proton.common.util.BytesWriter), which no registry serves.
package io.proton.common.util;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Big-endian writer over a buffer that grows as needed; BytesReader reads the same layout.
 */
public class BytesWriter {
    private ByteBuffer buf;

    public BytesWriter(int capacity) {
        this.buf = ByteBuffer.allocate(capacity);
    }

    public BytesWriter putLong(long v) {
        ensure(Long.BYTES).putLong(v);
        return this;
    }

    public BytesWriter putInt(int v) {
        ensure(Integer.BYTES).putInt(v);
        return this;
    }

    public BytesWriter putBoolean(boolean v) {
        ensure(1).put((byte) (v ? 1 : 0));
        return this;
    }

    public BytesWriter putBytes(byte[] data) {
        ensure(data.length).put(data);
        return this;
    }

    public byte[] toBytes() {
        return Arrays.copyOf(buf.array(), buf.position());
    }

    private ByteBuffer ensure(int n) {
        if (buf.remaining() < n) {
            ByteBuffer bigger = ByteBuffer.allocate(Math.max(buf.capacity() * 2, buf.position() + n));
            bigger.put(buf.array(), 0, buf.position());
            buf = bigger;
        }
        return buf;
    }
}
