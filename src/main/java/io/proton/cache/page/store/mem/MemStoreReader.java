/*
 * Reads bytes from one address range of a region's buffer, either sequentially from a cursor or at
 * a position relative to the range start. Each read works on a fresh duplicate of the buffer, so
 * readers never move each other's position or limit.
 */
package io.proton.cache.page.store.mem;

import io.proton.cache.page.meta.Addr;
import io.proton.cache.page.store.StoreReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

public class MemStoreReader implements StoreReader {
    private final RegionMem region;
    private final Addr addr;
    private long curOff;

    public MemStoreReader(RegionMem region, Addr addr) {
        this.region = region;
        this.addr = addr;
        this.curOff = addr.off();
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        ByteBuffer tmp = duplicateBuffer(curOff, dst.remaining());
        int n = read(dst, tmp);
        curOff += n;
        return n;
    }

    @Override
    public int read(ByteBuffer dst, long pos) throws IOException {
        ByteBuffer tmp = duplicateBuffer(addr.off() + pos, dst.remaining());
        return read(dst, tmp);
    }

    @Override
    public long transferTo(long pos, long len, WritableByteChannel dst) throws IOException {
        ByteBuffer tmp = duplicateBuffer(addr.off() + pos, len);
        return dst.write(tmp);
    }

    private ByteBuffer duplicateBuffer(long off, long len) {
        ByteBuffer tmp = region.duplicateBuffer();
        // The limit is the smaller of the requested end and the range end: with off 100, end 164
        // and 32 bytes wanted at 150, only 14 bytes are copied, and a start past the end yields 0
        // because setting the limit pulls the position back.
        tmp.position((int) off);
        tmp.limit((int) Math.min(off + len, addr.end()));
        return tmp;
    }

    private static int read(ByteBuffer dst, ByteBuffer src) {
        int originalPosition = dst.position();
        dst.put(src);
        return dst.position() - originalPosition;
    }

    @Override
    public void close() throws IOException {

    }
}
