/*
 * Keeps one lazily created five-thread pool for fire-and-forget tasks; shutdown drops the pool, so
 * the next execute builds a fresh one.
 */
package com.tutk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池工具类
 */
public abstract class ThreadPoolUtils {
    private static ExecutorService executor;

    /**
     * 提交异步任务
     */
    public static synchronized void execute(Runnable task) {
        // Creates the pool again after shutdown.
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            synchronized (ThreadPoolUtils.class) {
                executor = Executors.newFixedThreadPool(5);
            }
        }
        if (!executor.isShutdown()) {
            executor.execute(task);
        }
    }

    public static synchronized void shutdown() {
        if (executor != null) {
            // shutdownNow interrupts running tasks and discards the queued ones.
            executor.shutdownNow();
            executor = null;
        }
    }
}
