import io.proton.cache.Cache;
import io.proton.cache.CacheType;
import io.proton.cache.Reader;
import io.proton.cache.encoders.Encoders;
import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Puts two entries into a PAGE cache on a file:// store, reads them back, shuts the cache down,
 * builds it again with the same conf and reads them once more. Usage: Example DIR
 */
public class Example {
    public static void main(String[] args) throws Exception {
        String dir = args[0];
        Conf conf = Conf.of()
                .set(ConfKeys.DATA_SERVER_META_DIR, dir + "/meta")
                .set(ConfKeys.PAGE_CACHE_PAGE_SIZE, 4096)
                .set(ConfKeys.PAGE_CACHE_STORE_OPTIONS,
                        List.of("uri=file://" + dir + "/data;maxCapacity=1048576;regionSize=65536"));

        Cache<Integer, Integer> cache = build(conf);
        cache.put(1, "hello".getBytes(StandardCharsets.UTF_8), 100);
        cache.put(2, "world".getBytes(StandardCharsets.UTF_8), 200);
        print("before shutdown", cache);
        cache.shutdown();

        Cache<Integer, Integer> reopened = build(conf);
        print("after reopen", reopened);
        reopened.shutdown();
    }

    /**
     * A PAGE build needs both encoders; CacheBuilderTest shows that leaving either one out fails
     * with NullPointerException.
     */
    private static Cache<Integer, Integer> build(Conf conf) {
        return Cache.builder()
                .cacheType(CacheType.PAGE)
                .conf(conf)
                .keyEncoder(Encoders.INTEGER)
                .metaEncoder(Encoders.INTEGER)
                .build();
    }

    private static void print(String title, Cache<Integer, Integer> cache) throws Exception {
        for (int key = 1; key <= 2; key++) {
            try (Reader<Integer> reader = cache.get(key)) {
                ByteBuffer buf = ByteBuffer.allocate(4096);
                reader.read(buf);
                // One read fills at most 4096 bytes, and the position after it is the count read,
                // so the string holds only the entry's bytes: 5 for each key here.
                String value = new String(buf.array(), 0, buf.position(), StandardCharsets.UTF_8);
                System.out.printf("%s: key=%d value=%s meta=%d%n", title, key, value, reader.meta());
            }
        }
    }
}
