package io.proton.cache.page.meta;

import io.proton.cache.page.store.StoreOptions;

/**
 * A store recorded in the meta: its ID and the options it was added with.
 */
public class StoreInfo {

    private final long id;
    private final StoreOptions options;

    public StoreInfo(long id, StoreOptions options) {
        this.id = id;
        this.options = options;
    }

    public long id() {
        return id;
    }

    public StoreOptions options() {
        return options;
    }
}
