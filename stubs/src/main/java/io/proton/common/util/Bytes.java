// Stand-in for the product's common module (io.proton.common.util.Bytes), which no registry serves.
package io.proton.common.util;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class Bytes {
    public static final byte[] EMPTY_BYTES = new byte[0];

    private Bytes() {
    }

    public static byte[] toBytes(int val) {
        return ByteBuffer.allocate(Integer.BYTES).putInt(val).array();
    }

    public static int toInt(byte[] data) {
        return ByteBuffer.wrap(data).getInt();
    }

    public static byte[] toBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static String toString(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    public static String toString(byte[] data, int off, int len) {
        return new String(data, off, len, StandardCharsets.UTF_8);
    }

    public static byte[] toBytes(byte[] data, int off, int len) {
        return Arrays.copyOfRange(data, off, off + len);
    }

    /**
     * Concatenates the parts: a Character as one byte, a String as UTF-8, a byte[] as is.
     */
    public static byte[] toBinary(Object[] parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof Character) {
                out.write((byte) (char) (Character) part);
            } else if (part instanceof String) {
                out.writeBytes(toBytes((String) part));
            } else if (part instanceof byte[]) {
                out.writeBytes((byte[]) part);
            } else {
                throw new IllegalArgumentException("Unsupported part type: " + part);
            }
        }
        return out.toByteArray();
    }
}
