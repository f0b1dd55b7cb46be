/*
 * Checks that LinkedHashQueue keeps insertion order and refuses duplicate adds. It also covers
 * headQueue returning the first n elements, moveToLast sending an element to the tail, remove
 * reporting whether something was removed, poll giving null once empty, and clear emptying the
 * queue.
 */
package io.proton.cache.utils;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LinkedHashQueueTest {
    @Test
    void keepsOrderAndMovesOnDemand() {
        LinkedHashQueue<String> queue = new LinkedHashQueue<>();
        assertTrue(queue.add("a"));
        assertTrue(queue.add("b"));
        assertTrue(queue.add("c"));
        assertFalse(queue.add("a"));
        assertEquals(List.of("a", "b"), List.copyOf(queue.headQueue(2)));

        // Moving "a" behind "b" and then removing "c" leaves b, a, so the polls come out in that
        // order.
        queue.moveToLast("a");
        assertTrue(queue.contains("a"));
        assertTrue(queue.remove("c"));
        assertFalse(queue.remove("c"));
        assertEquals(2, queue.size());
        assertEquals("b", queue.poll());
        assertEquals("a", queue.poll());
        assertNull(queue.poll());

        queue.add("d");
        queue.clear();
        assertEquals(0, queue.size());
    }
}
