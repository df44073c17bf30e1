package com.tutk.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs batches of tasks in submission order; the tasks of one batch run in parallel, and the next
 * batch starts only after all of them finish.
 */
public class BatchExecutor {

    private static abstract class InstanceHolder {
        private static final BatchExecutor instance = new BatchExecutor();
    }

    public static BatchExecutor getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The worker itself uses one of the 32 threads while it waits, so at most 31 tasks of a batch
     * run at the same time.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(32);


    private final BlockingQueue<Runnable[]> taskQueue = new LinkedBlockingQueue<>();

    /**
     * 连续添加，空循环检查队列处理，线程安全
     */
    private volatile boolean running = false;

    /**
     * A batch queued while the worker is about to exit gets a new worker from that worker.
     */
    public synchronized void execute(Runnable ... tasks) {
        if (tasks.length == 0) {
            return;
        }
        taskQueue.offer(tasks);

        if (!running) {
            running = true;
            executor.submit(new BatchWorker());
        }
    }

    private final class BatchWorker implements Runnable {
        @Override
        public void run() {
            try {
                while (true) {
                    Runnable[] tasks = taskQueue.poll();
                    if (tasks == null) {
                        break; // exit if no more tasks
                    }

                    // await returns only after every task has counted down; the finally block
                    // counts down even when a task throws.
                    final CountDownLatch latch = new CountDownLatch(tasks.length);
                    for (Runnable task : tasks) {
                        executor.submit(() -> {
                            try {
                                task.run();
                            } finally {
                                latch.countDown();
                            }
                        });
                    }

                    // wait all tasks done
                    latch.await();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Handle interruption
                Thread.currentThread().interrupt();
            } finally {
                // Cleared under the execute lock and only when the queue is empty, so that a batch
                // queued after the last poll is not left without a worker.
                synchronized (BatchExecutor.this) {
                    running = !taskQueue.isEmpty();
                    if (running) {
                        executor.submit(new BatchWorker());
                    }
                }
            }
        }
    }
}
