/*
 * Stand-in for the host platform's id service (not part of this module): increasing long ids,
 * starting from the clock so that ids stay unique across runs on one database.
 */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() << 12);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }
}
