/*
 * Buffers bytes for one key in a heap buffer of the allocated size and puts them into the shared
 * map on commit, so nothing is visible to readers before then. The active flag allows exactly one
 * commit or abort; any later commit, abort or write throws IllegalArgumentException.
 */
package io.proton.cache.mem;

import io.proton.cache.Listener;
import io.proton.cache.Writer;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

class MemWriter<K, M> implements Writer<M> {

    private final K key;
    private final ConcurrentMap<K, Entry<M>> map;
    private final ByteBuffer buf;
    private final boolean pin;
    private final AtomicBoolean active = new AtomicBoolean(true);
    private final Listener<K, M> listener;

    MemWriter(K key,
              int size,
              ConcurrentMap<K, Entry<M>> map,
              boolean pin,
              Listener<K, M> listener) {
        this.key = key;
        this.map = map;
        this.buf = ByteBuffer.allocate(size);
        this.pin = pin;
        this.listener = listener;
    }

    @Override
    public void write(ByteBuffer src) {
        Preconditions.checkArgument(active.get(), "Writer has been aborted or committed.");
        // Writing more than the allocated size in total throws BufferOverflowException from the
        // buffer.
        buf.put(src);
    }

    @Override
    public void abort() {
        Preconditions.checkArgument(active.compareAndSet(true, false), "Writer has been aborted or committed.");
    }

    @Override
    public void commit(M meta) {
        Preconditions.checkArgument(active.compareAndSet(true, false), "Writer has been aborted or committed.");
        // Replaces any existing entry for the key without an onEvicted callback for the old one.
        // Only the bytes written are kept, since the allocated size is a maximum.
        map.put(key, Entry.of(Arrays.copyOf(buf.array(), buf.position()), meta, pin));
        // The listener runs after the entry is in the map, so a callback can already find it.
        listener.onCached(key, meta);
    }

}
