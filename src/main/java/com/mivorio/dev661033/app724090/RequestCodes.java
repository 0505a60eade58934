/*
 * Hands out increasing codes, 1001 first, with no two threads of one process getting the same one.
 */
package com.mivorio.dev661033.app724090;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that tell the app's PendingIntents apart. */
public class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    public static int next() {
        return last.incrementAndGet();
    }
}
