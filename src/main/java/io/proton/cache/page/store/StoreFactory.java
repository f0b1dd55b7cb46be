/*
 * Builds a Store from options by taking the scheme of the options' URI, looking up the
 * implementing class name, creating it through its no-argument constructor and calling initialize
 * with the given id.
 */
package io.proton.cache.page.store;

import io.proton.cache.page.store.file.FileStore;
import io.proton.cache.page.store.mem.MemStore;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.ImmutableMap;

import java.net.URI;
import java.util.Map;

public class StoreFactory {

    private StoreFactory() {
    }

    private static final Map<String, String> IMPL_MAPS = ImmutableMap.of(
            FileStore.SCHEME,
            FileStore.class.getName(),
            MemStore.SCHEME,
            MemStore.class.getName()
    );

    public static Store create(long storeId, StoreOptions options) {
        try {
            URI uri = URI.create(options.uri());
            String impl = IMPL_MAPS.get(uri.getScheme());
            Preconditions.checkNotNull(impl, "Cannot locate the implementation for the store uri '%s'", uri);
            Store store = (Store) Class.forName(impl).getDeclaredConstructor().newInstance();
            store.initialize(storeId, options);
            return store;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
