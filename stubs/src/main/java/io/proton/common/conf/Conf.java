// Stand-in for the product's common module (io.proton.common.conf.Conf), which no registry serves.
package io.proton.common.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Typed settings. A key that was never set reads as its default.
 */
public class Conf {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private Conf() {
    }

    public static Conf of() {
        return new Conf();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(ConfKeys.Key<T> key) {
        return (T) values.getOrDefault(key.name(), key.defaultValue());
    }

    public <T> Conf set(ConfKeys.Key<T> key, T value) {
        values.put(key.name(), value);
        return this;
    }
}
