// Stand-in for the product's core KV module (io.proton.core.kv.IdGenerator), which no registry serves.
package io.proton.core.kv;

public interface IdGenerator {
    long nextId();

    /**
     * Starts the ids again from the first one.
     */
    void reset();
}
