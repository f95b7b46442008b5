package com.alipay.remoting.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the remoting framework's id generator: ids for requests, unique in this process.
 */
public class IDGenerator {

    private static final AtomicInteger ID = new AtomicInteger();

    public static int nextId() {
        return ID.incrementAndGet();
    }
}
