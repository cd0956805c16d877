package xyz.fenbetra;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. Every call gives a new code in this process, so two
 * PendingIntents that differ only in their extras are never taken for one.
 */
public final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    /**
     * The next code, one more than the last one handed out; the first is 1.
     */
    public static int next() {
        return lastCode.incrementAndGet();
    }
}
