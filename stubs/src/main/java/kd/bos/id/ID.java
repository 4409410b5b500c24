/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
    private static final AtomicLong NEXT = new AtomicLong(100_000_000_000L);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }
}
