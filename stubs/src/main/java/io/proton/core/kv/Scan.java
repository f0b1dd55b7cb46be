// Stand-in for the product's core KV module (io.proton.core.kv.Scan), which no registry serves.
package io.proton.core.kv;

public class Scan {
    private final byte[] startKey;
    private final boolean inclusive;

    private Scan(byte[] startKey, boolean inclusive) {
        this.startKey = startKey;
        this.inclusive = inclusive;
    }

    public static Builder builder() {
        return new Builder();
    }

    public byte[] startKey() {
        return startKey;
    }

    public boolean inclusive() {
        return inclusive;
    }

    public static class Builder {
        private byte[] startKey = new byte[0];
        private boolean inclusive = true;

        public Builder startAt(byte[] key) {
            return startAt(key, true);
        }

        public Builder startAt(byte[] key, boolean inclusive) {
            this.startKey = key;
            this.inclusive = inclusive;
            return this;
        }

        public Scan build() {
            return new Scan(startKey, inclusive);
        }
    }
}
