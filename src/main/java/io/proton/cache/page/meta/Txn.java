/*
 * Declares an address accessor, commit taking a size and extra bytes, and abort.
 */
package io.proton.cache.page.meta;

public interface Txn {

    Addr addr();

    void commit(int size, byte[] extraData);

    void abort();

}
