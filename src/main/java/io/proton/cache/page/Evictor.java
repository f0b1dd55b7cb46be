/*
 * Evicts a batch of keys from a PageCache by asking its policy for up to maxEvictKeys candidates
 * and removing each one through PageCache.remove on the worker pool. Runs are started on the
 * master executor, either waited for by syncExec or fired off by asyncExec, and the isRunning flag
 * lets one run proceed at a time; a run that finds the flag set returns 0 without evicting. close
 * shuts both executors down without waiting for queued work.
 */
package io.proton.cache.page;

import io.proton.common.util.CommonUtils;
import io.proton.common.util.ThreadPools;
import io.proton.shaded.com.google.common.collect.Lists;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Evictor is required by the page cache to proactively evict some keys if the available capacity
 * is insufficient, it runs on a dedicated thread pool.
 *
 * @param <K> the key type
 * @param <M> the extra meta type
 */
public class Evictor<K, M> implements Closeable {
    private static final Logger LOG = LoggerFactory.getLogger(Evictor.class);

    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    private final PageCache<K, M> cache;
    private final int maxEvictKeys;
    private final ExecutorService master;
    private final ExecutorService worker;

    public Evictor(PageCache<K, M> cache,
                   int maxEvictKeys,
                   int workers) {
        this.cache = cache;
        this.maxEvictKeys = maxEvictKeys;
        this.master = ThreadPools.newWorkerPool("evictor-master", 1);
        this.worker = ThreadPools.newWorkerPool("evictor-worker", workers);
    }

    public int syncExec() {
        // Blocks until the run finishes and returns the number of keys actually removed, which is
        // 0 if another run was already in progress.
        return CompletableFuture.supplyAsync(this::evictKeys, master).join();
    }

    public void asyncExec() {
        // This check only skips submitting; two callers can both pass it, and the compareAndSet in
        // evictKeys then lets just one run through.
        if (!isRunning.get()) {
            CompletableFuture.supplyAsync(this::evictKeys, master);
        }
    }

    private int evictKeys() {
        if (isRunning.compareAndSet(false, true)) {
            try {
                long startTs = System.currentTimeMillis();
                // A candidate can still fail removal, for example when the policy's removeKey
                // refuses it inside PageCache.remove, so evictNum can be lower than the number of
                // keys queued.
                Queue<K> keys = cache.cachePolicy().nextEvictKeys(maxEvictKeys);
                List<CompletableFuture<Boolean>> futures = Lists.newArrayList();
                while (!keys.isEmpty()) {
                    K key = keys.poll();
                    futures.add(CompletableFuture.supplyAsync(() -> cache.remove(key), worker));
                }
                int evictNum = 0;
                for (CompletableFuture<Boolean> f : futures) {
                    if (f.join()) {
                        evictNum++;
                    }
                }
                long elapsed = System.currentTimeMillis() - startTs;
                LOG.info("Evicted {} items out of the page cache {}, elapsed {} millis", evictNum, cache, elapsed);
                return evictNum;
            } finally {
                // Reset in finally so an exception from the policy or a removal does not block
                // every later run.
                isRunning.set(false);
            }
        }
        return 0; // return directly if the evictor is already running
    }

    @Override
    public void close() throws IOException {
        CommonUtils.runQuietly(master::shutdown);
        CommonUtils.runQuietly(worker::shutdown);
    }
}
