package io.proton.cache.policy;

import io.proton.shaded.com.google.common.base.Preconditions;

/**
 * Count-min sketch of key accesses: each key bumps one counter in each of four rows, and its
 * frequency is the smallest of those counters, so it may be too high but is never too low.
 */
class FrequencySketch<K> {
    private static final int[] SEEDS = {0x9E3779B1, 0x85EBCA77, 0xC2B2AE3D, 0x27D4EB2F};

    private int[][] table = new int[SEEDS.length][1];
    private int mask = 0;

    /**
     * Sizes each row to the power of two at or above n, dropping the counts so far.
     */
    void ensureCapacity(int n) {
        Preconditions.checkArgument(n > 0, "Capacity %s must be positive", n);
        int width = Integer.highestOneBit(n - 1) << 1;
        width = Math.max(width, 1);
        if (width > mask + 1) {
            table = new int[SEEDS.length][width];
            mask = width - 1;
        }
    }

    void increment(K key) {
        for (int i = 0; i < SEEDS.length; i++) {
            int idx = index(key, i);
            if (table[i][idx] < Integer.MAX_VALUE) {
                table[i][idx]++;
            }
        }
    }

    int frequency(K key) {
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < SEEDS.length; i++) {
            min = Math.min(min, table[i][index(key, i)]);
        }
        return min;
    }

    private int index(K key, int row) {
        int h = key.hashCode() * SEEDS[row];
        h ^= h >>> 16;
        return h & mask;
    }
}
