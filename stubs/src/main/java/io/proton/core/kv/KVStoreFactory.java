// Stand-in for the product's core KV module (io.proton.core.kv.KVStoreFactory), which no registry serves.
package io.proton.core.kv;

import io.proton.common.conf.Conf;

public final class KVStoreFactory {
    private KVStoreFactory() {
    }

    /**
     * Creates opts.implClass() through its constructor taking the KVStoreOpts.
     */
    public static KVStore create(KVStoreOpts opts, Conf conf) {
        try {
            return (KVStore) Class.forName(opts.implClass()).getDeclaredConstructor(KVStoreOpts.class).newInstance(opts);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to create the KV store " + opts.implClass(), e);
        }
    }
}
