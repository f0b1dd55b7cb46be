package io.proton.cache;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static io.proton.cache.PageCaches.bytes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Pin, unpin, remove and destroy, the same for both kinds of cache.
 */
class PinRemoveTest {
    @TempDir
    Path dir;
    /**
     * JUnit makes a new test instance for each test method, so each run starts with an empty
     * evicted list and the exact List.of(1, 2) check holds.
     */
    private final PageCaches.Recorder listener = new PageCaches.Recorder();

    @Test
    void simpleCache() throws Exception {
        pinnedOrOpenEntriesAreNotRemoved(Cache.builder().listener(listener).build());
    }

    @Test
    void pageCache() throws Exception {
        Cache<Integer, Integer> cache = PageCaches.build(PageCaches.conf(dir, "mem://m", 4), listener);
        try {
            pinnedOrOpenEntriesAreNotRemoved(cache);
        } finally {
            // Shutdown sits in finally so the page cache is released even when an assertion fails.
            cache.shutdown();
        }
    }

    private void pinnedOrOpenEntriesAreNotRemoved(Cache<Integer, Integer> cache) throws Exception {
        // Key 1 goes in with the trailing true flag, which the later successful unpin(1) shows to
        // be a pin; key 2 is unpinned but held open by the reader.
        cache.put(1, bytes(10, 1), 1, true);
        cache.put(2, bytes(10, 2), 2);
        Reader<Integer> reader = cache.get(2);

        assertFalse(cache.remove(1));
        assertFalse(cache.remove(2));
        assertTrue(cache.unpin(1));
        // A second unpin returns false because the pin is already gone.
        assertFalse(cache.unpin(1));
        assertTrue(cache.remove(1));
        reader.close();
        assertTrue(cache.remove(2));
        assertEquals(List.of(1, 2), listener.evicted);

        cache.put(3, bytes(10, 3), 3, true);
        cache.destroy();
        assertFalse(cache.contains(3));
    }
}
