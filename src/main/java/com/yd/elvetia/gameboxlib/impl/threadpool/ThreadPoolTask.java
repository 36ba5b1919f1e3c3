/*
 * Wraps a Runnable so a priority-ordered thread pool can schedule it and run it at background
 * thread priority. Tasks are ordered by priority value first and then by the queue time recorded
 * through updateQueuedTime, so the pool should set that time when it enqueues a task.
 */
package com.yd.elvetia.gameboxlib.impl.threadpool;

import android.os.Process;
import android.support.annotation.NonNull;

/**
 * 线程池中每一个Task对于会封装成此
 */
class ThreadPoolTask implements Runnable, Comparable<ThreadPoolTask> {

    private static final String TAG = "ThreadPoolTask";

    private static final long UI_TASK_RUNNING_TIME_WARNING = 5 * 1000L;

    /** 需要执行的任务 {@link Runnable} */
    private Runnable mTarget;

    /** 任务的优先级 */
    private int mPriority = 5;

    /** 任务被压到Pool中的时间, 作比较运算时辅助参数 */
    private long mQueuedTime;

    private boolean mUiTask;

    private String mCallStack;

    /**
     * The priority passed here replaces the field's default of 5, so the default never reaches
     * compareTo.
     */
    public ThreadPoolTask(Runnable target, boolean uiTask, int priority) {
        super();
        mTarget = target;
        mPriority = priority;
        mUiTask = uiTask;
        saveCallStack();
    }

    private void saveCallStack() {

    }

    Runnable getTarget() {
        return mTarget;
    }

    int getPriority() {
        return mPriority;
    }

    /**
     * Sets the time used to break ties in compareTo; a task whose time is never set keeps 0 and
     * sorts ahead of timed tasks of equal priority.
     */
    void updateQueuedTime(long sinceBooted) {
        mQueuedTime = sinceBooted;
    }

    @Override
    public void run() {
        /* Run at background thread priority */
        try {
            // Any failure to lower the thread priority is ignored, so the target still runs.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        } catch (Exception ignored) {
        }
        mTarget.run();
        // Drops the target after a normal return so the wrapped Runnable can be garbage-collected.
        mTarget = null;
    }

    /**
     * Orders tasks by priority value, lower first. For example, priority 3 versus 5 gives -1. When
     * priorities are equal, the earlier queue time wins: times 100 and 200 give -1, and equal
     * times give 0.
     */
    @Override
    public int compareTo(@NonNull ThreadPoolTask another) {
        /* Lower priority value first, then earlier queued time */
        if (this.mPriority < another.mPriority) {
            return -1;
        } else if (this.mPriority > another.mPriority) {
            return 1;
        } else {
            if (this.mQueuedTime < another.mQueuedTime) {
                return -1;
            } else if (this.mQueuedTime > another.mQueuedTime) {
                return 1;
            }
            return 0;
        }
    }


}
