/*
 * Reads one Addr area of a shared region channel, clamping every transfer at addr.end(). The
 * sequential read advances its own file offset, starting at addr.off(). The positional read and
 * transferTo take positions relative to the area start and leave that offset alone.
 */
package io.proton.cache.page.store.file;

import io.proton.cache.page.meta.Addr;
import io.proton.cache.page.store.StoreReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;

public class FileStoreReader implements StoreReader {

    private final FileChannel channel;
    private final Addr addr;
    private long curFileOff;

    public FileStoreReader(RegionFile file, Addr addr) {
        this.channel = file.channel();
        this.addr = addr;
        this.curFileOff = addr.off();
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        // The duplicate limits how much the channel may fill without changing dst's own limit.
        // dst's position is then advanced by hand, and only for n > 0, so an end-of-file -1 does
        // not move it back.
        ByteBuffer tmp = newTmpBuffer(dst, curFileOff);
        int n = channel.read(tmp, curFileOff);
        if (n > 0) {
            curFileOff += n;
            dst.position(dst.position() + n);
        }
        return n;
    }

    @Override
    public int read(ByteBuffer dst, long pos) throws IOException {
        ByteBuffer tmp = newTmpBuffer(dst, addr.off() + pos);
        int n = channel.read(tmp, addr.off() + pos);
        if (n > 0) {
            dst.position(dst.position() + n);
        }
        return n;
    }

    @Override
    public long transferTo(long pos, long len, WritableByteChannel dst) throws IOException {
        // With off 4096, end 5120 and pos 1000, at most 24 bytes go out even if len is larger.
        long size = Math.min(addr.end() - (addr.off() + pos), len);
        return channel.transferTo(addr.off() + pos, size, dst);
    }

    @Override
    public void close() throws IOException {
        // The file channel is shared and closed when the store is closed, don't close it here.
    }

    private ByteBuffer newTmpBuffer(ByteBuffer dst, long fileOff) {
        int len = Math.min((int) (addr.end() - fileOff), dst.remaining());
        ByteBuffer tmp = dst.duplicate();
        tmp.limit(tmp.position() + len);
        return tmp;
    }

}
