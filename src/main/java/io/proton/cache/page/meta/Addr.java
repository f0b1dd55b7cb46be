/*
 * An immutable address of a byte range in one region of one store, given by store ID, region ID,
 * offset and size. Two addresses are equal only when all four fields match, so the same page
 * recorded with a different size is a different Addr.
 */
package io.proton.cache.page.meta;

import io.proton.shaded.com.google.common.base.MoreObjects;

import java.util.Objects;

public class Addr {

    private final long storeId;
    private final long regionId;
    private final long off;
    /**
     * An int, while off is a long, so one address spans at most Integer.MAX_VALUE bytes.
     */
    private final int size;

    private Addr(long storeId, long regionId, long off, int size) {
        this.storeId = storeId;
        this.regionId = regionId;
        this.off = off;
        this.size = size;
    }

    public static Addr of(long storeId, long regionId, long off, int size) {
        return new Addr(storeId, regionId, off, size);
    }

    public long storeId() {
        return storeId;
    }

    public long regionId() {
        return regionId;
    }

    public long off() {
        return off;
    }

    public int size() {
        return size;
    }

    /**
     * Exclusive end offset: off 8192 with size 4096 gives 12288.
     */
    public long end() {
        return off + size;
    }

    /**
     * Same location with another length. KVMeta uses it to shrink a page to the written size on
     * commit and to restore the full page size on remove.
     */
    public Addr newSize(int newSize) {
        return new Addr(storeId, regionId, off, newSize);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Addr)) return false;
        Addr that = (Addr) o;
        return storeId == that.storeId
                && regionId == that.regionId
                && off == that.off
                && size == that.size;
    }

    @Override
    public int hashCode() {
        return Objects.hash(storeId, regionId, off, size);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("storeId", storeId)
                .add("regionId", regionId)
                .add("off", off)
                .add("size", size)
                .toString();
    }

}
