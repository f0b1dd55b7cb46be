/*
 * Holds shared Encoder instances: an identity encoder for byte arrays and an Integer encoder that
 * delegates both directions to the Bytes utility.
 */
package io.proton.cache.encoders;

import io.proton.common.util.Bytes;

public class Encoders {
    private Encoders() {}

    public static Encoder<byte[]> BYTES = new BytesEncoder();

    private static class BytesEncoder implements Encoder<byte[]> {
        @Override
        public byte[] encode(byte[] data) {
            // Returns the caller's own array, not a copy, so later changes to it show through.
            return data;
        }

        @Override
        public byte[] decode(byte[] data) {
            return data;
        }
    }

    public static Encoder<Integer> INTEGER = new IntegerEncoder();

    private static class IntegerEncoder implements Encoder<Integer> {

        @Override
        public byte[] encode(Integer data) {
            return Bytes.toBytes(data);
        }

        @Override
        public Integer decode(byte[] data) {
            return Bytes.toInt(data);
        }
    }
}
