/*
 * Checks StoreOptions strings. Built options print as semicolon-separated name=value pairs, with
 * dataDir turned into a file URI, and they parse back to an equal object. Bad strings are refused
 * with IllegalArgumentException, and an unknown URI scheme fails only when the page cache opens
 * its store.
 */
package io.proton.cache;

import io.proton.cache.page.store.StoreOptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class StoreOptionsTest {
    @TempDir
    Path dir;

    @Test
    void parseAndToStringRoundTrip() {
        StoreOptions options = StoreOptions.builder().dataDir("/data").maxCapacity(4096).regionSize(1024).build();
        assertEquals("uri=file:///data;maxCapacity=4096;regionSize=1024", options.toString());
        assertEquals(options, StoreOptions.parse(options.toString()));
        // With only a uri given, maxCapacity defaults to 512L << 20, which is 536,870,912 bytes.
        assertEquals(512L << 20, StoreOptions.parse("uri=mem://m").maxCapacity());
    }

    @Test
    void malformedStringsAreRefused() {
        for (String bad : new String[]{"uri", "uri=mem://m;size=1", "maxCapacity=10", "uri=mem://m;regionSize=0"}) {
            assertThrows(IllegalArgumentException.class, () -> StoreOptions.parse(bad), bad);
        }
    }

    @Test
    void unknownSchemeFailsToOpenTheStore() {
        assertThrows(RuntimeException.class, () -> PageCaches.build(
                PageCaches.conf(dir, "ftp://host/x", 1), new PageCaches.Recorder()));
    }
}
