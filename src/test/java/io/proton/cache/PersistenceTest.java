package io.proton.cache;

import io.proton.common.conf.Conf;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import static io.proton.cache.PageCaches.bytes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A PAGE cache on a file:// store, shut down and built again with the same conf.
 */
class PersistenceTest {
    @TempDir
    Path dir;

    private Conf conf(int pages) {
        // Region files go under dir/data and meta under dir/meta, both kept across the builds
        // within one test.
        return PageCaches.conf(dir, "file://" + dir.resolve("data"), pages);
    }

    @Test
    void entriesSurviveARestart() throws Exception {
        Cache<Integer, Integer> cache = PageCaches.build(conf(4), new PageCaches.Recorder());
        cache.put(1, bytes(100, 1), 11);
        cache.put(2, bytes(200, 2), 12);
        cache.shutdown();

        PageCaches.Recorder listener = new PageCaches.Recorder();
        Cache<Integer, Integer> reopened = PageCaches.build(conf(4), listener);
        try {
            // On reopen the listener hears onCached for each restored key, in the order 1, 2 in
            // which they were put.
            assertEquals(List.of(1, 2), listener.cached);
            assertEquals(2, reopened.stat().cachedKeys());
            try (Reader<Integer> reader = reopened.get(2)) {
                assertEquals(12, reader.meta());
                assertArrayEquals(bytes(200, 2), PageCaches.readAll(reader));
            }
            // A new put lands in free space without overwriting restored entries, as the reads of
            // keys 1 and 3 confirm.
            assertTrue(reopened.put(3, bytes(50, 3), 13));
            assertArrayEquals(bytes(100, 1), PageCaches.get(reopened, 1));
            assertArrayEquals(bytes(50, 3), PageCaches.get(reopened, 3));
        } finally {
            reopened.shutdown();
        }
    }

    @Test
    void pinsAndFreePagesAreRebuiltSoKeptEntriesAreNotOverwritten() throws Exception {
        Cache<Integer, Integer> cache = PageCaches.build(conf(2), new PageCaches.Recorder());
        cache.put(1, bytes(100, 1), 11, true);
        cache.put(2, bytes(100, 2), 12, true);
        cache.shutdown();

        Cache<Integer, Integer> reopened = PageCaches.build(conf(2), new PageCaches.Recorder());
        try {
            // Key 1 is still pinned after the restart, so remove refuses it.
            assertFalse(reopened.remove(1));
            // Both regions hold pinned entries, so no page can be freed and the pinned put fails.
            assertFalse(reopened.put(3, bytes(100, 3), 13, true));
            assertArrayEquals(bytes(100, 1), PageCaches.get(reopened, 1));
            assertArrayEquals(bytes(100, 2), PageCaches.get(reopened, 2));
            // After unpin, key 1 is the only evictable key, so putting key 3 evicts it.
            assertTrue(reopened.unpin(1));
            assertTrue(reopened.put(3, bytes(100, 3), 13, true));
            assertFalse(reopened.contains(1));
        } finally {
            reopened.shutdown();
        }
    }

    @Test
    void destroyRemovesRegionFilesAndMeta() throws Exception {
        Cache<Integer, Integer> cache = PageCaches.build(conf(2), new PageCaches.Recorder());
        cache.put(1, bytes(100, 1), 11);
        // destroy runs before shutdown. Afterwards the data directory must hold no file, and the
        // next build must start with zero used bytes and without key 1.
        cache.destroy();
        cache.shutdown();
        try (Stream<Path> files = Files.list(dir.resolve("data"))) {
            assertEquals(0, files.count());
        }

        Cache<Integer, Integer> reopened = PageCaches.build(conf(2), new PageCaches.Recorder());
        try {
            assertFalse(reopened.contains(1));
            assertEquals(0, reopened.stat().usedBytes());
        } finally {
            reopened.shutdown();
        }
    }

    @Test
    void regionFileOfTheWrongSizeStopsTheStore() throws Exception {
        Files.createDirectories(dir.resolve("data"));
        // A file named like a region but only 10 bytes long, not the region size PAGE, so building
        // on this directory must fail.
        try (RandomAccessFile f = new RandomAccessFile(dir.resolve("data/region_00000000000000000001").toFile(), "rw")) {
            f.setLength(10);
        }
        assertThrows(RuntimeException.class, () -> PageCaches.build(conf(2), new PageCaches.Recorder()));
    }
}
