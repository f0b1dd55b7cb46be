/*
 * Tests KVMeta against a metadata directory under a temp dir. The first test registers stores and
 * checks that a duplicate URI is refused and that ids run consecutively. The second test commits
 * one pinned item per round and then lets THREADS threads race to unpin it and to remove it,
 * expecting exactly one winner each time over 200 rounds.
 */
package io.proton.cache.page.meta;

import io.proton.cache.page.store.StoreOptions;
import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class KVMetaTest {
    private static final int THREADS = 4;

    @TempDir
    Path dir;

    @Test
    void refusesASecondStoreWithTheSameUri() {
        KVMeta meta = new KVMeta();
        meta.initialize(Conf.of().set(ConfKeys.DATA_SERVER_META_DIR, dir.toString()));
        try {
            StoreOptions options = StoreOptions.parse("uri=mem://a");
            StoreInfo first = meta.addStore(options);
            assertThrows(IllegalStateException.class, () -> meta.addStore(options));
            StoreInfo second = meta.addStore(StoreOptions.parse("uri=mem://b"));
            // The second id is first + 1 even though a refused duplicate came in between, so the
            // failed addStore must not use up an id.
            assertEquals(first.id() + 1, second.id());
            assertEquals(2, meta.listStores().size());
        } finally {
            meta.shutdown();
        }
    }

    @Test
    void racingUnpinsAndRemovesOfOneItemSucceedOnce() throws Exception {
        KVMeta meta = new KVMeta();
        meta.initialize(Conf.of().set(ConfKeys.DATA_SERVER_META_DIR, dir.toString()));
        ExecutorService pool = Executors.newFixedThreadPool(THREADS);
        try {
            byte[] id = {1};
            meta.enqueue(List.of(Addr.of(1L, 1L, 0L, 1024)));
            for (int round = 0; round < 200; round++) {
                // The true flag commits the item as pinned, so each round has a pin for exactly
                // one racing unpin to clear.
                meta.newTxn(id, true).commit(1, new byte[0]);
                assertEquals(1, race(pool, () -> meta.unpin(id)));
                // A non-null result from remove counts as the single success.
                assertEquals(1, race(pool, () -> meta.remove(id) != null));
            }
        } finally {
            pool.shutdown();
            meta.shutdown();
        }
    }

    /**
     * Submits task to THREADS pool threads, which a CyclicBarrier releases together so the calls
     * overlap, then counts the true results. The pool must have at least THREADS threads, or await
     * would block forever. An exception in a task comes back from get as an ExecutionException and
     * fails the test.
     */
    private static int race(ExecutorService pool, Callable<Boolean> task) throws Exception {
        CyclicBarrier start = new CyclicBarrier(THREADS);
        List<Future<Boolean>> results = new ArrayList<>();
        for (int i = 0; i < THREADS; i++) {
            results.add(pool.submit(() -> {
                start.await();
                return task.call();
            }));
        }
        int succeeded = 0;
        for (Future<Boolean> result : results) {
            succeeded += result.get() ? 1 : 0;
        }
        return succeeded;
    }
}
