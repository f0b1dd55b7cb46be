// Stand-in for the product's common module (io.proton.common.util.ThreadPools), which no registry serves.
package io.proton.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPools {
    private ThreadPools() {
    }

    /**
     * A fixed pool of n daemon threads named name-0, name-1, ...
     */
    public static ExecutorService newWorkerPool(String name, int n) {
        AtomicInteger seq = new AtomicInteger();
        return Executors.newFixedThreadPool(n, r -> {
            Thread t = new Thread(r, name + "-" + seq.getAndIncrement());
            t.setDaemon(true);
            return t;
        });
    }
}
