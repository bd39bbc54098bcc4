/*
 * Hands out ids from one process-wide atomic counter, either one at a time or as a contiguous
 * block.
 */
package kd.epm.eb.common.utils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Unique increasing ids, seeded from the clock.
 */
public class GlobalIdUtil {

    private static final AtomicLong ID = new AtomicLong(System.currentTimeMillis() * 1000);

    public static long genGlobalLongId() {
        return ID.incrementAndGet();
    }

    public static long[] genGlobalLongIds(int n) {
        // getAndAdd reserves all n ids in one atomic step, so blocks from concurrent callers do
        // not overlap; n = 0 gives an empty array.
        long first = ID.getAndAdd(n) + 1;
        long[] ids = new long[n];
        for (int i = 0; i < n; i++) {
            ids[i] = first + i;
        }
        return ids;
    }
}
