/*
 * Checks which cache each builder setting gives. A bare builder yields a MemCache, and a PAGE type
 * with a Conf and both encoders yields a PageCache, which the test shuts down. It also fixes the
 * NullPointerException message for each missing encoder in a PAGE build, and expects
 * IllegalArgumentException for a null cache type.
 */
package io.proton.cache;

import io.proton.cache.encoders.Encoders;
import io.proton.cache.mem.MemCache;
import io.proton.cache.page.PageCache;
import io.proton.common.conf.Conf;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CacheBuilderTest {
    @TempDir
    Path dir;

    @Test
    void buildsEachCacheType() {
        assertInstanceOf(MemCache.class, Cache.builder().build());
        Cache<Integer, Integer> page = PageCaches.build(PageCaches.conf(dir, "mem://m", 1), new PageCaches.Recorder());
        assertInstanceOf(PageCache.class, page);
        page.shutdown();
    }

    @Test
    void pageCacheNeedsBothEncodersAndAKnownType() {
        Conf conf = PageCaches.conf(dir, "mem://m", 1);
        NullPointerException noKey = assertThrows(NullPointerException.class, () -> Cache.builder()
                .cacheType(CacheType.PAGE).conf(conf).metaEncoder(Encoders.BYTES).build());
        assertEquals("Key encoder cannot be null", noKey.getMessage());
        NullPointerException noMeta = assertThrows(NullPointerException.class, () -> Cache.builder()
                .cacheType(CacheType.PAGE).conf(conf).keyEncoder(Encoders.BYTES).build());
        assertEquals("Meta encoder cannot be null", noMeta.getMessage());
        assertThrows(IllegalArgumentException.class, () -> Cache.builder().cacheType(null).build());
    }
}
