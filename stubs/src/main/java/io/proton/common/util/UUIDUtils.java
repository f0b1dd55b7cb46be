// Stand-in for the product's common module (io.proton.common.util.UUIDUtils), which no registry serves.
package io.proton.common.util;

import java.util.UUID;

public final class UUIDUtils {
    private UUIDUtils() {
    }

    public static String random() {
        return UUID.randomUUID().toString();
    }
}
