/*
 * Wraps a store reader opened at one page address and passes reads through while adding up the
 * bytes they return. On its first close it reports that total to the cache statistics, closes the
 * reader and calls the releaser callback. The caller supplies the releaser, so what gets released
 * is decided outside this class.
 */
package io.proton.cache.page;

import io.proton.cache.CacheStat;
import io.proton.cache.Reader;
import io.proton.cache.page.meta.Addr;
import io.proton.cache.page.store.Store;
import io.proton.cache.page.store.StoreReader;
import io.proton.common.util.CommonUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.atomic.AtomicBoolean;

public class PageReader<M> implements Reader<M> {

    private final M meta;
    private final StoreReader reader;
    private final Releaser releaser;
    private final CacheStat stat;
    /**
     * Running total for all three read paths. It is a plain int, unlike the atomic closed flag.
     */
    private int readSize;
    private final AtomicBoolean closed = new AtomicBoolean(false);

    public PageReader(Addr addr, M meta, Store store, Releaser releaser, CacheStat stat) {
        this.meta = meta;
        // The store reader is opened at construction, so close is what ends it.
        this.reader = store.newReader(addr);
        this.releaser = releaser;
        this.stat = stat;
    }

    @Override
    public M meta() {
        return meta;
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        int n = reader.read(dst);
        // Only positive counts are added, so a zero or negative return leaves the total unchanged.
        if (n > 0) {
            readSize += n;
        }
        return n;
    }

    @Override
    public int read(ByteBuffer dst, int pos) throws IOException {
        int n = reader.read(dst, pos);
        if (n > 0) {
            readSize += n;
        }
        return n;
    }

    @Override
    public int transferTo(int pos, int len, WritableByteChannel dst) throws IOException {
        // The long transfer count is narrowed to int to match the interface's return type.
        int n = (int) reader.transferTo(pos, len, dst);
        if (n > 0) {
            readSize += n;
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        // Only the first close counts. Stats are reported before the reader is closed and the page
        // released.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        stat.updateReadBytes(readSize);

        CommonUtils.runQuietly(reader::close);
        // Runs after the reader close, so the release happens whether or not that close succeeded
        // quietly.
        releaser.release();
    }

    public interface Releaser {
        void release();
    }
}
