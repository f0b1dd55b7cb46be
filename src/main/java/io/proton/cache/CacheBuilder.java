/*
 * Collects settings through chained setters, each returning this builder, and build() turns them
 * into a Cache implementation chosen by the cache type. The in-memory SIMPLE kind uses only the
 * listener, while PAGE also needs the conf and both encoders. Unset fields fall back to SIMPLE, an
 * empty Conf.of() and the do-nothing listener, so the encoders are the only settings a PAGE build
 * must set itself.
 */
package io.proton.cache;

import io.proton.cache.encoders.Encoder;
import io.proton.cache.mem.MemCache;
import io.proton.cache.page.PageCache;
import io.proton.common.conf.Conf;
import io.proton.shaded.com.google.common.base.Preconditions;

public class CacheBuilder<K, M> {
    private CacheType cacheType = CacheType.SIMPLE;
    private Conf conf = Conf.of();
    private Encoder<?> keyEncoder;
    private Encoder<?> metaEncoder;
    private Listener<?, ?> listener = Listener.DUMMY_LISTENER;

    public CacheBuilder<K, M> cacheType(CacheType type) {
        this.cacheType = type;
        return this;
    }

    public CacheBuilder<K, M> conf(Conf conf) {
        this.conf = conf;
        return this;
    }

    public CacheBuilder<K, M> keyEncoder(Encoder<?> keyEncoder) {
        this.keyEncoder = keyEncoder;
        return this;
    }

    public CacheBuilder<K, M> metaEncoder(Encoder<?> metaEncoder) {
        this.metaEncoder = metaEncoder;
        return this;
    }

    public CacheBuilder<K, M> listener(Listener<?, ?> listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The casts to K1 and M1 are unchecked, so an encoder or listener of the wrong type is not
     * rejected here and only fails with a ClassCastException when it is later used.
     */
    @SuppressWarnings("unchecked")
    public <K1 extends K, M1 extends M> Cache<K1, M1> build() {
        if (cacheType == CacheType.SIMPLE) {
            return new MemCache<>((Listener<K1, M1>) listener);
        } else if (cacheType == CacheType.PAGE) {
            Preconditions.checkNotNull(conf, "Conf cannot be null");
            Preconditions.checkNotNull(keyEncoder, "Key encoder cannot be null");
            Preconditions.checkNotNull(metaEncoder, "Meta encoder cannot be null");
            return new PageCache<>(conf, (Encoder<K1>) keyEncoder, (Encoder<M1>) metaEncoder, (Listener<K1, M1>) listener);
        } else {
            // Also reached when cacheType was set to null, which gives the message Unknown cache
            // type: null.
            throw new IllegalArgumentException("Unknown cache type: " + cacheType);
        }
    }
}
