/*
 * Hands out notification ids 1, 2, 3 and so on, incrementing atomically through an AtomicInteger.
 * The count starts over at 1 in each new process.
 */
package ch.soil2.followappforandroid;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationIdGenerator {
    private static final AtomicInteger counter = new AtomicInteger(0);
    public static int next() {
        return counter.incrementAndGet();
    }
}
