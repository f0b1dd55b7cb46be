/*
 * Builds the PAGE caches the tests use. conf sets page and region size to PAGE and sizes a single
 * store to a count of pages, and build adds Integer encoders and a listener. The byte helpers
 * create test data and read it back, so tests compare arrays from bytes with what readAll or get
 * returns.
 */
package io.proton.cache;

import io.proton.cache.encoders.Encoders;
import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helpers: a PAGE cache conf with 1 KiB pages under a temporary directory, and a listener
 * that records what it hears.
 */
final class PageCaches {
    static final int PAGE = 1024;

    private PageCaches() {
    }

    /**
     * One store with room for the given number of single-page regions; evictions take one key.
     */
    static Conf conf(Path dir, String uri, int pages) {
        return Conf.of()
                .set(ConfKeys.DATA_SERVER_META_DIR, dir.resolve("meta").toString())
                .set(ConfKeys.PAGE_CACHE_PAGE_SIZE, PAGE)
                .set(ConfKeys.PAGE_CACHE_MAX_EVICT_KEYS, 1)
                .set(ConfKeys.PAGE_CACHE_STORE_OPTIONS,
                        List.of(String.format("uri=%s;maxCapacity=%d;regionSize=%d", uri, pages * PAGE, PAGE)));
    }

    static Cache<Integer, Integer> build(Conf conf, Listener<Integer, Integer> listener) {
        return Cache.builder().cacheType(CacheType.PAGE).conf(conf)
                .keyEncoder(Encoders.INTEGER).metaEncoder(Encoders.INTEGER).listener(listener).build();
    }

    static byte[] bytes(int n, int seed) {
        byte[] data = new byte[n];
        for (int i = 0; i < n; i++) {
            // Byte i is seed + i cut to 8 bits, so values wrap: bytes(3, 254) is {-2, -1, 0}.
            data[i] = (byte) (seed + i);
        }
        return data;
    }

    static byte[] readAll(Reader<?> reader) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(4 * PAGE);
        while (reader.read(buf) > 0) {
        }
        byte[] data = new byte[buf.position()];
        // flip sets the limit to the number of bytes read, so get copies exactly the data read and
        // nothing past it.
        buf.flip().get(data);
        return data;
    }

    static byte[] get(Cache<Integer, ?> cache, int key) throws IOException {
        // The reader is closed before returning, since an open reader keeps its entry from being
        // removed.
        try (Reader<?> reader = cache.get(key)) {
            return readAll(reader);
        }
    }

    /**
     * Records only keys, in arrival order, and ignores meta.
     */
    static class Recorder implements Listener<Integer, Integer> {
        final List<Integer> cached = new CopyOnWriteArrayList<>();
        final List<Integer> evicted = new CopyOnWriteArrayList<>();

        @Override
        public void onCached(Integer key, Integer meta) {
            cached.add(key);
        }

        @Override
        public void onEvicted(Integer key, Integer meta) {
            evicted.add(key);
        }
    }
}
