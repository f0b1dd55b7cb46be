/*
 * Writes into one Addr area of a shared region channel, starting at addr.off() and continuing from
 * where the previous write ended.
 */
package io.proton.cache.page.store.file;

import io.proton.cache.page.meta.Addr;
import io.proton.cache.page.store.StoreWriter;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FileStoreWriter implements StoreWriter {

    private final RegionFile file;
    private final FileChannel ch;
    private final Addr addr;
    private long curPos;

    public FileStoreWriter(RegionFile file, Addr addr) {
        this.file = file;
        this.ch = file.channel();
        this.addr = addr;
        this.curPos = addr.off();
    }

    @Override
    public void write(ByteBuffer src) throws IOException {
        // The whole buffer must fit before anything is written, so an oversize buffer throws
        // IllegalArgumentException and leaves the file untouched.
        checkOverflow(curPos, src.remaining());
        long remain = src.remaining();
        // A positional write may write fewer bytes than asked, so the loop repeats until the
        // buffer is drained. These writes do not move the shared channel's own position.
        while (remain > 0) {
            int n = this.ch.write(src, curPos);
            curPos += n;
            remain -= n;
        }
    }

    @Override
    public void close() throws IOException {
        // The file channel is shared and closed when the store is closed, don't close it here.
    }

    private void checkOverflow(long pos, long len) {
        Preconditions.checkArgument(pos + len <= addr.end(),
                "Cannot write %s bytes at position %s whose area is %s in the file %s", len, pos, addr, file);
    }

}
