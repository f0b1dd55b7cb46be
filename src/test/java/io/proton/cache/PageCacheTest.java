package io.proton.cache;

import io.proton.cache.encoders.Encoders;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import static io.proton.cache.PageCaches.PAGE;
import static io.proton.cache.PageCaches.bytes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A PAGE cache on a mem:// store.
 */
class PageCacheTest {
    @TempDir
    Path dir;
    private final PageCaches.Recorder listener = new PageCaches.Recorder();
    private Cache<Integer, Integer> cache;

    @AfterEach
    void shutdown() {
        cache.shutdown();
    }

    @Test
    void putGetContainsRemove() throws Exception {
        cache = PageCaches.build(PageCaches.conf(dir, "mem://m", 4), listener);
        assertTrue(cache.put(1, bytes(100, 1), 11));
        // A slice of PAGE bytes from offset 1, so the stored value equals bytes(PAGE, 1) and fills
        // exactly one page.
        assertTrue(cache.put(2, bytes(PAGE + 10, 0), 1, PAGE, 12));

        assertTrue(cache.contains(1));
        try (Reader<Integer> reader = cache.get(1)) {
            assertEquals(11, reader.meta());
            assertArrayEquals(bytes(100, 1), PageCaches.readAll(reader));
            ByteBuffer at = ByteBuffer.allocate(10);
            // Position 90 of bytes(100, 1) holds 1 + 90 = 91, so the 10 bytes read equal bytes(10,
            // 91).
            assertEquals(10, reader.read(at, 90));
            assertArrayEquals(bytes(10, 91), at.array());
        }
        assertArrayEquals(bytes(PAGE, 1), PageCaches.get(cache, 2));
        assertNull(cache.get(3));

        assertTrue(cache.remove(1));
        assertFalse(cache.contains(1));
        assertFalse(cache.remove(1));
        assertEquals(List.of(1), listener.evicted);
        // An entry of PAGE + 1 bytes is one byte over a page and is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> cache.put(3, bytes(PAGE + 1, 0), 13));
    }

    @Test
    void regionsAreCarvedOnDemandUpToCapacity() throws Exception {
        cache = PageCaches.build(PageCaches.conf(dir, "mem://m", 2), listener);
        // No region exists at start. usedBytes grows by one page-sized region for each pinned key
        // and stops at 2 * PAGE, the store's capacity.
        assertEquals(0, cache.stat().usedBytes());
        cache.put(1, bytes(10, 1), 1, true);
        assertEquals(PAGE, cache.stat().usedBytes());
        cache.put(2, bytes(10, 2), 2, true);
        assertEquals(2 * PAGE, cache.stat().usedBytes());
        // Both stored keys are pinned, so the pinned put of key 3 cannot make room and fails
        // without carving another region.
        assertFalse(cache.put(3, bytes(10, 3), 3, true));
        assertEquals(2 * PAGE, cache.stat().usedBytes());
    }

    @Test
    void statCountsHitsMissesKeysAndBytes() throws Exception {
        cache = PageCaches.build(PageCaches.conf(dir, "mem://m", 4), listener);
        cache.put(1, bytes(100, 1), 1);
        cache.put(2, bytes(200, 2), 2);
        PageCaches.get(cache, 1);
        assertNull(cache.get(3));

        CacheStat stat = cache.stat();
        // One hit from reading key 1 and one miss from key 3. readBytes counts the 100 bytes read,
        // and writeBytes counts 100 + 200 written.
        assertEquals(1, stat.hitCount());
        assertEquals(1, stat.missCount());
        assertEquals(2, stat.cachedKeys());
        assertEquals(300, stat.cachedBytes());
        assertEquals(300, stat.writeBytes());
        assertEquals(100, stat.readBytes());
        assertEquals(2 * PAGE, stat.usedBytes());
        assertEquals(4 * PAGE, stat.capacity());

        cache.remove(2);
        // stat was fetched before the remove yet shows the change, so stat() returns the live
        // counters rather than a copy.
        assertEquals(1, stat.cachedKeys());
        assertEquals(100, stat.cachedBytes());
    }

    @Test
    void encodersMapKeysAndMetaToBytes() throws Exception {
        Cache<byte[], byte[]> bytesCache = Cache.builder().cacheType(CacheType.PAGE)
                .conf(PageCaches.conf(dir, "mem://m", 1))
                .keyEncoder(Encoders.BYTES).metaEncoder(Encoders.BYTES).build();
        try {
            byte[] key = "key".getBytes(StandardCharsets.UTF_8);
            assertTrue(bytesCache.put(key, bytes(10, 1), new byte[]{9}));
            // an equal key in another array finds the entry, since keys are compared as bytes
            try (Reader<byte[]> reader = bytesCache.get("key".getBytes(StandardCharsets.UTF_8))) {
                assertArrayEquals(new byte[]{9}, reader.meta());
                assertArrayEquals(bytes(10, 1), PageCaches.readAll(reader));
            }
        } finally {
            bytesCache.shutdown();
        }
        assertEquals(-2, Encoders.INTEGER.decode(Encoders.INTEGER.encode(-2)));
        // A separate directory, so this cache does not share its meta directory with the bytes
        // cache above.
        cache = PageCaches.build(PageCaches.conf(dir.resolve("int"), "mem://m", 1), listener);
        cache.put(300, bytes(1, 0), -5);
        assertEquals(-5, cache.get(300).meta());
    }
}
