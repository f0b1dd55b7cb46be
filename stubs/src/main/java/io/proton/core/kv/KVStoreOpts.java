// Stand-in for the product's core KV module (io.proton.core.kv.KVStoreOpts), which no registry serves.
package io.proton.core.kv;

public class KVStoreOpts {
    private final String implClass;
    private final String rocksDBDataDir;
    private final String rocksDBOptions;

    private KVStoreOpts(String implClass, String rocksDBDataDir, String rocksDBOptions) {
        this.implClass = implClass;
        this.rocksDBDataDir = rocksDBDataDir;
        this.rocksDBOptions = rocksDBOptions;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String implClass() {
        return implClass;
    }

    public String rocksDBDataDir() {
        return rocksDBDataDir;
    }

    public String rocksDBOptions() {
        return rocksDBOptions;
    }

    public static class Builder {
        private String implClass;
        private String rocksDBDataDir;
        private String rocksDBOptions = "";

        public Builder implClass(String implClass) {
            this.implClass = implClass;
            return this;
        }

        public Builder rocksDBDataDir(String rocksDBDataDir) {
            this.rocksDBDataDir = rocksDBDataDir;
            return this;
        }

        public Builder rocksDBOptions(String rocksDBOptions) {
            this.rocksDBOptions = rocksDBOptions;
            return this;
        }

        public KVStoreOpts build() {
            return new KVStoreOpts(implClass, rocksDBDataDir, rocksDBOptions);
        }
    }
}
