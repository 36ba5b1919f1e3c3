package com.nortetec.play;

import android.app.Application;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 播放库运行环境: 日志文件设置与播放器 id 分配. id 从 1 开始, 0 表示无播放器.
 */
public class SWRuntime {
    private static final SWRuntime sInstance = new SWRuntime();

    private final AtomicInteger mNextId = new AtomicInteger(0);
    private volatile String mLogFile;

    public static SWRuntime getInstance() {
        return sInstance;
    }

    public synchronized void init(Application application, String soFile, int logLevel, Boolean writeLogToFile, String logFilePath) {
        mLogFile = writeLogToFile != null && writeLogToFile ? logFilePath : null;
    }

    /**
     * The file the player's log lines go to, or null when init was not told to write one.
     */
    String getLogFile() {
        return mLogFile;
    }

    public int genId() {
        return mNextId.incrementAndGet();
    }
}
