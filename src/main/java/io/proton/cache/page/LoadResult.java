/*
 * Accumulates totals while MetaLoader scans the meta store: each updateItem call adds one item,
 * one pinned item when the item is pinned, and the item address size to the byte total. toString
 * feeds the summary logged when the scan ends.
 */
package io.proton.cache.page;

import io.proton.cache.page.meta.Item;
import io.proton.shaded.com.google.common.base.MoreObjects;

/**
 * Describe MetaLoader internal stats
 */
public class LoadResult {
    private long totalItems = 0L;
    private long writePinItems = 0L;
    private long totalByteSize = 0L;

    public void updateItem(Item item) {
        totalItems += 1L;
        writePinItems += (item.pin() ? 1 : 0);
        totalByteSize += item.addr().size();
    }

    public long totalItems() {
        return totalItems;
    }

    public long writePinItems() {
        return writePinItems;
    }

    public long totalByteSize() {
        return totalByteSize;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("totalItems", totalItems)
                .add("writePinItems", writePinItems)
                .add("totalByteSize", totalByteSize)
                .toString();
    }
}
