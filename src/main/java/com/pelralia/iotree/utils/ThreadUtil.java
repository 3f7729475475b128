package com.pelralia.iotree.utils;

import java.util.concurrent.ExecutorService;

public class ThreadUtil {

    /**
     * Stops the pool and interrupts its running tasks; null is ignored.
     */
    public static void safeClose(ExecutorService executor) {
        if (executor != null) {
            executor.shutdownNow();
        }
    }
}
