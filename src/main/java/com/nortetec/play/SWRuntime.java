package com.nortetec.play;

import android.app.Application;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 播放库运行环境: 初始化参数与播放器 id 分配. id 从 1 开始, 0 表示无播放器.
 */
public class SWRuntime {
    private static final SWRuntime sInstance = new SWRuntime();

    private final AtomicInteger mNextId = new AtomicInteger(0);
    private Application mApplication;
    private String mSoFile;
    private int mLogLevel;
    private boolean mWriteLogToFile;
    private String mLogFilePath;

    public static SWRuntime getInstance() {
        return sInstance;
    }

    public synchronized void init(Application application, String soFile, int logLevel, Boolean writeLogToFile, String logFilePath) {
        mApplication = application;
        mSoFile = soFile;
        mLogLevel = logLevel;
        mWriteLogToFile = writeLogToFile != null && writeLogToFile;
        mLogFilePath = logFilePath;
    }

    public int genId() {
        return mNextId.incrementAndGet();
    }
}
