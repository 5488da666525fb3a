/*
 * Runs each task on one shared cached pool that reuses idle threads, so tasks may run concurrently
 * and unordered.
 */
package com.elvalio.itelmobiledialer.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the main thread.
 */
public final class ThreadUtils {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void execute(Runnable task) {
        executor.execute(task);
    }
}
