/*
 * The contract for page cache metadata: store records, region IDs, the free address queue, write
 * transactions, item records, and setup and teardown. The single-argument newTxn is a default that
 * opens an unpinned transaction.
 */
package io.proton.cache.page.meta;

import io.proton.cache.page.store.StoreOptions;
import io.proton.common.conf.Conf;

import java.util.Collection;
import java.util.Map;

public interface Meta {

    void initialize(Conf conf);

    StoreInfo addStore(StoreOptions options);

    StoreInfo updateStore(StoreOptions options);

    void removeStore(String uri);

    Map<String, StoreInfo> listStores();

    long nextRegionId();

    void enqueue(Collection<Addr> addrs);

    default Txn newTxn(byte[] id) {
        return newTxn(id, false);
    }

    Txn newTxn(byte[] id, boolean pin);

    boolean unpin(byte[] id);

    void visitItems(ItemVisitor visitor);

    Item get(byte[] id);

    Item remove(byte[] id);

    void destroy();

    void shutdown();
}
