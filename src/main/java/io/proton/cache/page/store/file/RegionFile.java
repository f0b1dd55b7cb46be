package io.proton.cache.page.store.file;

import io.proton.shaded.com.google.common.base.MoreObjects;

import java.io.File;
import java.nio.channels.FileChannel;

/**
 * Pairs one region file with its open channel. All readers and writers of the region share the
 * channel, which only FileStore.close and destroy close. toString leaves out the channel.
 */
public class RegionFile {

    private final long regionId;
    private final long size;
    private final File file;
    private final FileChannel channel;

    private RegionFile(long regionId, long size, File file, FileChannel channel) {
        this.regionId = regionId;
        this.size = size;
        this.file = file;
        this.channel = channel;
    }

    public static RegionFile of(long regionId, long size, File file, FileChannel channel) {
        return new RegionFile(regionId, size, file, channel);
    }

    public long regionId() {
        return regionId;
    }

    public long size() {
        return size;
    }

    public File file() {
        return file;
    }

    public FileChannel channel() {
        return channel;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("regionId", regionId)
                .add("size", size)
                .add("file", file)
                .toString();
    }

}
