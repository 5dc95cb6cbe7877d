/*
 * Hands out request codes from one atomic counter, so no two calls return the same code, even
 * across threads.
 */
package net.rendavo.qisasaya.nabilalawadi;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents that must not match one another.
 */
public class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    static int next() {
        // The first call returns 1001.
        return last.incrementAndGet();
    }
}
