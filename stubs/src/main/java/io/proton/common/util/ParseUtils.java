// Stand-in for the product's common module (io.proton.common.util.ParseUtils), which no registry serves.
package io.proton.common.util;

public final class ParseUtils {
    private ParseUtils() {
    }

    public static boolean isLong(String s) {
        try {
            Long.parseLong(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
