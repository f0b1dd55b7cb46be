package io.proton.cache;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static io.proton.cache.PageCaches.bytes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Eviction on a full two-page store, each round taking one key, and the choice of policy.
 */
class EvictionTest {
    @TempDir
    Path dir;
    /**
     * Recorder uses copy-on-write lists, so the background eviction thread can append while the
     * test polls.
     */
    private final PageCaches.Recorder listener = new PageCaches.Recorder();
    private Cache<Integer, Integer> cache;

    @AfterEach
    void shutdown() {
        if (cache != null) {
            cache.shutdown();
        }
    }

    private Conf conf() {
        return PageCaches.conf(dir, "mem://m", 2);
    }

    @Test
    void pinnedPutEvictsTheLeastRecentlyUsedKey() throws Exception {
        cache = PageCaches.build(conf(), listener);
        cache.put(1, bytes(10, 1), 1);
        cache.put(2, bytes(10, 2), 2);
        // Reading key 1 makes it the more recently used, leaving key 2 as the least recently used.
        PageCaches.get(cache, 1);

        assertTrue(cache.put(3, bytes(10, 3), 3, true));
        assertEquals(List.of(2), listener.evicted);
        assertTrue(cache.contains(1));
        assertTrue(cache.contains(3));
    }

    @Test
    void pinnedAndOpenKeysStay() throws Exception {
        cache = PageCaches.build(conf(), listener);
        cache.put(1, bytes(10, 1), 1, true);
        cache.put(2, bytes(10, 2), 2);
        // Key 1 is pinned and key 2 has an open reader, so nothing can be evicted and the pinned
        // put of key 3 fails until the reader closes.
        Reader<Integer> reader = cache.get(2);

        assertFalse(cache.put(3, bytes(10, 3), 3, true));
        assertTrue(cache.contains(1));
        assertTrue(cache.contains(2));
        reader.close();
        assertTrue(cache.put(3, bytes(10, 3), 3, true));
        assertEquals(List.of(2), listener.evicted);
    }

    @Test
    void unpinnedPutStartsABackgroundRound() throws Exception {
        cache = PageCaches.build(conf(), listener);
        cache.put(1, bytes(10, 1), 1);
        cache.put(2, bytes(10, 2), 2);

        // This may return false while no page is free. The loop then waits up to 500 × 10 ms = 5 s
        // for the background round to report an eviction.
        boolean put = cache.put(3, bytes(10, 3), 3);
        for (int i = 0; i < 500 && listener.evicted.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(List.of(1), listener.evicted);
        // Either the first put went in, or the page freed by evicting key 1 lets a second put
        // through.
        assertTrue(put || cache.put(3, bytes(10, 3), 3));
        assertTrue(cache.contains(3));
    }

    @Test
    void twoQAdmitsAfterL1MinAccesses() throws Exception {
        cache = PageCaches.build(conf()
                .set(ConfKeys.CACHE_POLICY_IMPL, "io.proton.cache.policy.TwoQ")
                .set(ConfKeys.PAGE_CACHE_POLICY_L1_MIN_ACCESS, 2), listener);
        // With L1 min access 2, the first put of a key only counts an access and is refused; the
        // second put is admitted.
        assertFalse(cache.put(1, bytes(10, 1), 1));
        assertFalse(cache.contains(1));
        assertTrue(cache.put(1, bytes(10, 1), 1));
        assertTrue(cache.put(2, bytes(10, 2), 2, true));
    }

    @Test
    void twoQEvictsFirstQueueKeysBeforeSecondQueueKeys() throws Exception {
        cache = PageCaches.build(PageCaches.conf(dir, "mem://m", 3)
                .set(ConfKeys.CACHE_POLICY_IMPL, "io.proton.cache.policy.TwoQ")
                .set(ConfKeys.PAGE_CACHE_POLICY_L2_MIN_ACCESS, 3), listener);
        cache.put(1, bytes(10, 1), 1);
        cache.put(2, bytes(10, 2), 2);
        cache.put(3, bytes(10, 3), 3);
        // The put and these two reads give key 2 the three accesses that L2 min access 3 requires.
        PageCaches.get(cache, 2);
        PageCaches.get(cache, 2);
        // key 2 reached the second queue; key 1 is the most recently used of the first queue
        PageCaches.get(cache, 1);

        assertTrue(cache.put(4, bytes(10, 4), 4, true));
        assertTrue(cache.put(5, bytes(10, 5), 5, true));
        // Put of 4 evicts key 3, the least recently used key in the first queue. Put of 5 then
        // evicts key 1 instead of key 2, though key 2 was used less recently, because key 2 is in
        // the second queue.
        assertEquals(List.of(3, 1), listener.evicted);
    }

    @Test
    void unknownPolicyFailsTheBuild() {
        assertThrows(RuntimeException.class,
                () -> PageCaches.build(conf().set(ConfKeys.CACHE_POLICY_IMPL, "no.such.Policy"), listener));
    }
}
