/*
 * Hands out increasing ints from one atomic counter, so concurrent callers get distinct values;
 * the first call returns 1.
 */
package com.zalvorio.sitibadriah;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on each call.
 */
public final class IdGenerator
{
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator()
    {
    }

    public static int nextId()
    {
        return lastId.incrementAndGet();
    }
}
