/*
 * Converts keys and extra metadata to and from byte arrays for storage.
 */
package io.proton.cache.encoders;

public interface Encoder<T> {
    byte[] encode(T value);
    T decode(byte[] data);
}
