package io.proton.cache.page.meta;

import io.proton.cache.page.store.StoreOptions;
import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class KVMetaTest {
    @TempDir
    Path dir;

    @Test
    void refusesASecondStoreWithTheSameUri() {
        KVMeta meta = new KVMeta();
        meta.initialize(Conf.of().set(ConfKeys.DATA_SERVER_META_DIR, dir.toString()));
        try {
            StoreOptions options = StoreOptions.parse("uri=mem://a");
            StoreInfo first = meta.addStore(options);
            assertThrows(IllegalStateException.class, () -> meta.addStore(options));
            StoreInfo second = meta.addStore(StoreOptions.parse("uri=mem://b"));
            assertEquals(first.id() + 1, second.id());
            assertEquals(2, meta.listStores().size());
        } finally {
            meta.shutdown();
        }
    }
}
