/*
 * The value kept for each cached entry: the address holding its bytes, its pin flag and the
 * caller's encoded metadata bytes. Equality and hashing compare the metadata array by content.
 */
package io.proton.cache.page.meta;

import io.proton.shaded.com.google.common.base.MoreObjects;

import java.util.Arrays;
import java.util.Objects;

public class Item {

    private final Addr addr;
    private final boolean pin;
    /**
     * Stores the array reference it was given, without copying, so later changes to that array
     * show through.
     */
    private final byte[] extraData;

    private Item(Addr addr, boolean pin, byte[] extraData) {
        this.addr = addr;
        this.pin = pin;
        this.extraData = extraData;
    }

    public static Item of(Addr addr, boolean pin, byte[] extraData) {
        return new Item(addr, pin, extraData);
    }

    public Addr addr() {
        return addr;
    }

    public boolean pin() {
        return pin;
    }

    public byte[] extraData() {
        return extraData;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes the contents, which agrees with Arrays.equals in equals.
        return Objects.hash(addr, pin, Arrays.hashCode(extraData));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Item)) return false;
        Item that = (Item) o;
        return Objects.equals(this.addr, that.addr)
                && Objects.equals(this.pin, that.pin)
                && Arrays.equals(this.extraData, that.extraData);
    }

    @Override
    public String toString() {
        // extraData is left out of the string form.
        return MoreObjects.toStringHelper(this)
                .add("Addr", addr)
                .add("pin", pin)
                .toString();
    }

}
