/*
 * Process-wide executor, created lazily, whose waiting tasks sit in a PriorityBlockingQueue. Each
 * submitted Runnable is wrapped in a ThreadPoolTask that carries a UI flag, a priority and the
 * time it was queued. That wrapper's ordering decides which waiting task runs next. The pool
 * starts with two daemon threads and can be raised to four.
 */
package com.yd.elvetia.gameboxlib.impl.threadpool;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 进程内线程池. 等待中的任务按 ThreadPoolTask 的优先级排序, UI 任务排在后台任务之前.
 */
public class DxOptThreadPool {
    private static final int PRIORITY_UI = 1;
    private static final int PRIORITY_BKG = 10;
    private static final int DEFAULT_POOL_SIZE = 2;
    private static final int ENLARGED_POOL_SIZE = 4;
    private static final long KEEP_ALIVE_SECONDS = 30;

    private static volatile DxOptThreadPool sInstance;

    private final ThreadPoolExecutor mExecutor;

    private DxOptThreadPool() {
        final AtomicInteger count = new AtomicInteger();
        // Core equals maximum because a ThreadPoolExecutor with an unbounded queue adds no threads
        // beyond its core size. Extra tasks wait in the queue instead.
        mExecutor = new ThreadPoolExecutor(DEFAULT_POOL_SIZE, DEFAULT_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "DxOptThreadPool-" + count.incrementAndGet());
                // Daemon threads do not keep the process's JVM from exiting.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public static DxOptThreadPool getInstance() {
        if (sInstance == null) {
            // Double-checked locking. The volatile field makes the fully built pool visible to
            // other threads.
            synchronized (DxOptThreadPool.class) {
                if (sInstance == null) {
                    sInstance = new DxOptThreadPool();
                }
            }
        }
        return sInstance;
    }

    /**
     * SDK 初始化后加大线程数
     */
    public void enlargePoolSize() {
        // The maximum is raised before the core, because setCorePoolSize can reject a core larger
        // than the current maximum. Raising the core is what lets more threads start, since the
        // queue is unbounded.
        mExecutor.setMaximumPoolSize(ENLARGED_POOL_SIZE);
        mExecutor.setCorePoolSize(ENLARGED_POOL_SIZE);
    }

    public void addUiTask(Runnable task) {
        addTask(task, true, PRIORITY_UI);
    }

    public void addBkgTask(Runnable task) {
        addTask(task, false, PRIORITY_BKG);
    }

    private void addTask(Runnable task, boolean uiTask, int priority) {
        ThreadPoolTask poolTask = new ThreadPoolTask(task, uiTask, priority);
        // The queue time is stamped with System.nanoTime before execute, so it is set before the
        // task can be ordered or run. It is only meaningful compared with other nanoTime values.
        poolTask.updateQueuedTime(System.nanoTime());
        mExecutor.execute(poolTask);
    }
}
