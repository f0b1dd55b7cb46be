// Stand-in for the product's core KV module (io.proton.core.kv.KVIter), which no registry serves.
package io.proton.core.kv;

import java.util.Iterator;

public interface KVIter extends Iterator<KeyValue>, AutoCloseable {
    @Override
    void close();
}
