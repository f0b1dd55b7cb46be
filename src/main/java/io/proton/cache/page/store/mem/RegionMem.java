/*
 * Holds one region's memory as a single direct buffer whose size must fit in an int, and gives out
 * duplicates that share its content but keep their own position and limit.
 */
package io.proton.cache.page.store.mem;

import io.proton.common.util.CleanerUtils;

import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;

public class RegionMem {
    private final ByteBuffer buffer;

    public RegionMem(long size) {
        buffer = ByteBuffer.allocateDirect((int) size);
    }

    public ByteBuffer duplicateBuffer() {
        return buffer.duplicate();
    }

    public void freeBuffer() {
        if (buffer instanceof MappedByteBuffer) {
            CleanerUtils.munmap((MappedByteBuffer) buffer);
        }
    }
}
