/*
 * Callback for KVMeta.visitItems; returning false stops the scan.
 */
package io.proton.cache.page.meta;

public interface ItemVisitor {
    boolean visit(byte[] id, Item item);
}
