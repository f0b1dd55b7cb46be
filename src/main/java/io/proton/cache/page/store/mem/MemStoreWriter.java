/*
 * Writes bytes sequentially into one address range of a region's buffer, advancing a cursor that
 * starts at the range offset.
 */
package io.proton.cache.page.store.mem;

import io.proton.cache.page.meta.Addr;
import io.proton.cache.page.store.StoreWriter;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MemStoreWriter implements StoreWriter {
    private final RegionMem region;
    private final Addr addr;
    private long curPos;

    public MemStoreWriter(RegionMem region, Addr addr) {
        this.region = region;
        this.addr = addr;
        curPos = addr.off();
    }

    @Override
    public void write(ByteBuffer src) throws IOException {
        // The whole source must fit before the range end, otherwise IllegalArgumentException is
        // thrown and nothing is copied: with end 4096 and the cursor at 4000, a 200-byte source is
        // rejected.
        checkOverflow(curPos, src.remaining());
        ByteBuffer tmp = duplicateBuffer(curPos);
        int position = tmp.position();
        tmp.put(src);
        curPos += tmp.position() - position;
    }

    private void checkOverflow(long pos, long len) {
        Preconditions.checkArgument(pos + len <= addr.end(), "Cannot write %s bytes at position %s whose area is %s", len, pos, addr);
    }

    private ByteBuffer duplicateBuffer(long off) {
        ByteBuffer tmp = region.duplicateBuffer();
        tmp.position((int) off);
        // The limit sits at the range end, so a put can never spill into a neighbouring range.
        tmp.limit((int) addr.end());
        return tmp;
    }

    @Override
    public void close() throws IOException {

    }
}
