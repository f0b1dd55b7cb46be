/*
 * Builds the KVStore behind the page cache meta from configuration: its implementation class, its
 * data directory and its RocksDB options.
 */
package io.proton.cache.page.meta;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.core.kv.KVStore;
import io.proton.core.kv.KVStoreFactory;
import io.proton.core.kv.KVStoreOpts;

import java.nio.file.Paths;

public class KVStoreBuilder {

    private KVStoreBuilder() {
    }

    public static KVStore createKVStore(Conf conf) {
        KVStoreOpts.Builder builder = KVStoreOpts.builder();
        builder.implClass(conf.get(ConfKeys.PAGE_CACHE_KV_STORE_IMPL));

        String dirName = conf.get(ConfKeys.PAGE_CACHE_KV_STORE_DATA_DIR);
        // The data directory is the configured name resolved under the data server meta directory;
        // for example, meta dir /data/meta with name pagecache gives /data/meta/pagecache.
        builder.rocksDBDataDir(Paths.get(conf.get(ConfKeys.DATA_SERVER_META_DIR)).resolve(dirName).toString());
        builder.rocksDBOptions(conf.get(ConfKeys.PAGE_CACHE_KV_STORE_ROCKSDB_OPTIONS));
        return KVStoreFactory.create(builder.build(), conf);
    }

}
