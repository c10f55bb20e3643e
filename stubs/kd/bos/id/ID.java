/*
 * Stand-in for the host platform's id service: ids unique within the JVM (the database lives as
 * long), counting up from a start taken from the clock, so they stay positive and clear of small
 * hand-made ids.
 */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public final class ID {

    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000L);

    private ID() {
    }

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }

    public static long[] genLongIds(int count) {
        long last = NEXT.addAndGet(count);
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = last - count + 1 + i;
        }
        return ids;
    }

    public static String genStringId() {
        return Long.toString(genLongId(), 36);
    }
}
