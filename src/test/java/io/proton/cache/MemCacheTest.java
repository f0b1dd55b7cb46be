/*
 * Exercises the in-memory cache that a bare builder returns, with only a Recorder listener set.
 * One test stores a whole array and a slice, then reads them back in every way a Reader offers,
 * following how the sequential position moves. The other test checks that a Writer from allocate
 * keeps its bytes after commit and refuses any call once it is committed or aborted.
 */
package io.proton.cache;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MemCacheTest {
    private final PageCaches.Recorder listener = new PageCaches.Recorder();
    private final Cache<Integer, Integer> cache = Cache.builder().listener(listener).build();

    @Test
    void putAndReadBack() throws Exception {
        byte[] data = "hello world".getBytes(StandardCharsets.UTF_8);
        assertTrue(cache.put(1, data, 7));
        // The slice form takes offset 6 and length 5, so key 2 holds "world" out of "hello world".
        assertTrue(cache.put(2, data, 6, 5, 8));
        assertNull(cache.get(3));

        try (Reader<Integer> reader = cache.get(1)) {
            assertEquals(7, reader.meta());
            ByteBuffer head = ByteBuffer.allocate(5);
            assertEquals(5, reader.read(head));
            assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), head.array());
            ByteBuffer rest = ByteBuffer.allocate(20);
            // After the first read the sequential position is 5, so the 20-byte buffer receives
            // only the 6 remaining bytes, " world".
            assertEquals(6, reader.read(rest));
            ByteBuffer at = ByteBuffer.allocate(3);
            assertEquals(3, reader.read(at, 6));
            assertArrayEquals("wor".getBytes(StandardCharsets.UTF_8), at.array());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // len 100 is more than is left, so the transfer stops after the 5 bytes from position
            // 6 to the end.
            assertEquals(5, reader.transferTo(6, 100, Channels.newChannel(out)));
            assertEquals("world", out.toString(StandardCharsets.UTF_8));
        }
        try (Reader<Integer> reader = cache.get(2)) {
            assertEquals(8, reader.meta());
            assertArrayEquals("world".getBytes(StandardCharsets.UTF_8), PageCaches.readAll(reader));
        }
    }

    @Test
    void allocatedWriterKeepsWhatWasWrittenAndIsOneShot() throws Exception {
        // The allocated size is 10, but only 3 bytes are written; commit keeps just those 3.
        Writer<Integer> writer = cache.allocate(1, 10);
        writer.write(ByteBuffer.wrap(new byte[]{1, 2, 3}));
        writer.commit(9);
        assertThrows(IllegalArgumentException.class, () -> writer.write(ByteBuffer.wrap(new byte[]{4})));
        assertThrows(IllegalArgumentException.class, writer::abort);
        assertArrayEquals(new byte[]{1, 2, 3}, PageCaches.get(cache, 1));

        Writer<Integer> aborted = cache.allocate(2, 10);
        aborted.write(ByteBuffer.wrap(new byte[]{1}));
        aborted.abort();
        // An aborted writer cannot commit, and nothing becomes visible under key 2.
        assertThrows(IllegalArgumentException.class, () -> aborted.commit(1));
        assertFalse(cache.contains(2));
    }
}
