// Stand-in for the product's common module (io.proton.common.util.CleanerUtils), which no registry serves.
package io.proton.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;

public final class CleanerUtils {
    private CleanerUtils() {
    }

    /**
     * Frees the memory behind a direct or mapped buffer now, through the JDK's Unsafe.invokeCleaner.
     * The buffer must not be used afterwards.
     */
    public static void munmap(MappedByteBuffer buffer) {
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field field = unsafeClass.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            Method invokeCleaner = unsafeClass.getMethod("invokeCleaner", ByteBuffer.class);
            invokeCleaner.invoke(field.get(null), buffer);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to free the buffer", e);
        }
    }
}
