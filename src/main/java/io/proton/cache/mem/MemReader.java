/*
 * Reads one in-memory entry's bytes, either sequentially through an internal offset or at explicit
 * positions that leave that offset alone. Each reader owns one reference on its entry, taken by
 * MemCache.get, and gives it back on close; every read method throws IllegalArgumentException once
 * the reader is closed.
 */
package io.proton.cache.mem;

import io.proton.cache.Reader;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.atomic.AtomicBoolean;

class MemReader<M> implements Reader<M> {

    private final Entry<M> entry;
    private final int size;
    private int off;
    private final AtomicBoolean closed = new AtomicBoolean(false);

    MemReader(Entry<M> e) {
        this.entry = e;
        this.size = e.data().length;
    }

    @Override
    public M meta() {
        return entry.meta();
    }

    @Override
    public int read(ByteBuffer dst) {
        checkNotClosed();
        // Copies at most what is left; for example size 10, off 8 and 5 bytes of room give n = 2,
        // and each later call returns 0 rather than -1.
        int n = Math.min(dst.remaining(), size - off);
        dst.put(entry.data(), off, n);
        off += n;
        return n;
    }

    @Override
    public int read(ByteBuffer dst, int pos) {
        checkNotClosed();
        Preconditions.checkArgument(pos >= 0, "Position must be >= 0");
        Preconditions.checkArgument(pos <= size, "Position must be <= %s", size);
        // A pos equal to size is accepted and copies nothing.
        int n = Math.min(dst.remaining(), size - pos);
        dst.put(entry.data(), pos, n);
        return n;
    }

    @Override
    public int transferTo(int pos,
                          int len,
                          WritableByteChannel dst) throws IOException {
        checkNotClosed();
        Preconditions.checkArgument(pos >= 0, "Position must be >= 0");
        Preconditions.checkArgument(pos <= size, "Position must be <= %s", size);
        Preconditions.checkArgument(len >= 0, "Len must be >= 0", 0);
        int n = Math.min(len, size - pos);
        // The result is whatever the channel's single write reports, which for a non-blocking
        // channel may be less than n.
        return dst.write(ByteBuffer.wrap(entry.data(), pos, n));
    }

    public void checkNotClosed() {
        Preconditions.checkArgument(!closed.get(), "Reader has been closed.");
    }

    @Override
    public void close() {
        // Only the first close drops the entry's reference.
        if (closed.compareAndSet(false, true)) {
            this.entry.release();
        }
    }
}
