// Stand-in for the product's core KV module (io.proton.core.kv.KeyValue), which no registry serves.
package io.proton.core.kv;

public class KeyValue {
    private final byte[] key;
    private final byte[] val;

    public KeyValue(byte[] key, byte[] val) {
        this.key = key;
        this.val = val;
    }

    public byte[] key() {
        return key;
    }

    public byte[] val() {
        return val;
    }
}
