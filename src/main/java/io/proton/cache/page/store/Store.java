/*
 * Defines a store made of fixed-size regions named by region id, with readers and writers scoped
 * to an Addr; split carves one region into equal areas.
 */
package io.proton.cache.page.store;

import io.proton.cache.page.meta.Addr;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.Lists;

import java.io.Closeable;
import java.util.List;

public interface Store extends Closeable {

    void initialize(long id, StoreOptions options);

    String scheme();

    long id();

    boolean isFull();

    boolean newRegion(long rid);

    List<Long> regionIds();

    long maxCapacity();

    long regionSize();

    long usedSize();

    StoreReader newReader(Addr addr);

    StoreWriter newWriter(Addr addr);

    void destroy();

    /**
     * Areas are laid end to end from offset 0 and any remainder is unused: regionSize 128 MiB and
     * size 3 MiB give 42 areas, the last ending at 126 MiB.
     */
    default List<Addr> split(long rid, int size) {
        Preconditions.checkArgument(rid > 0, "Region id %s must be positive", rid);
        Preconditions.checkArgument(size > 0, "Width %s must be positive", size);
        int sz = (int) (regionSize() / size);
        List<Addr> addresses = Lists.newArrayListWithCapacity(sz);
        for (int i = 0; i < sz; ++i) {
            addresses.add(Addr.of(id(), rid, (long) i * size, size));
        }
        return addresses;
    }

}
