/*
 * Builds and parses the keys for cache meta. An item key is the 'I' prefix followed by the cache
 * ID, and a store key is the 'S' prefix followed by the store URI. The distinct first byte keeps
 * each kind in one contiguous key range, which lets KVMeta bound its scans by checking the prefix.
 */
package io.proton.cache.page.meta;

import io.proton.common.util.Bytes;

public class Keys {

    // prefix of item keys
    private static final char IKEY = 'I';
    // prefix of store keys
    private static final char SKEY = 'S';

    /**
     * Computed once when the class loads, for use as the start of store scans.
     */
    public static final byte[] MIN_STORE_KEY = minSKey();

    private Keys() {
    }

    public static byte[] newIKey(byte[] id) {
        return Bytes.toBinary(new Object[]{IKEY, id});
    }

    public static byte[] minIKey() {
        return Bytes.toBinary(new Object[]{IKEY, Bytes.EMPTY_BYTES});
    }

    public static boolean isIKey(byte[] id) {
        return id != null && id.length > 0 && id[0] == IKEY;
    }

    public static byte[] parseIKey(byte[] data) {
        // Drops only the first byte, so the ID is everything after the one-byte prefix.
        return Bytes.toBytes(data, 1, data.length - 1);
    }


    public static byte[] newSKey(String uri) {
        return Bytes.toBinary(new Object[]{SKEY, uri});
    }

    public static byte[] minSKey() {
        return Bytes.toBinary(new Object[]{SKEY, Bytes.EMPTY_BYTES});
    }

    public static boolean isSKey(byte[] skey) {
        return skey != null && skey.length > 0 && skey[0] == SKEY;
    }

    public static String parseSKey(byte[] skey) {
        // Like parseIKey, this skips the single prefix byte and decodes the rest as the URI.
        return Bytes.toString(skey, 1, skey.length - 1);
    }

}
