package com.mivorio.dev335074.app408184;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, so that no two PendingIntents of a run share one. */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() & 0xffff) << 8);

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
