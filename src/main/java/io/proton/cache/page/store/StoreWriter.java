/*
 * Declares a closable writer that takes its bytes from a ByteBuffer.
 */
package io.proton.cache.page.store;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

public interface StoreWriter extends Closeable {

    void write(ByteBuffer src) throws IOException;

}
