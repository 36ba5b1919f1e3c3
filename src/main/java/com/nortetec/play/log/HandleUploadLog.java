package com.nortetec.play.log;

import android.app.Application;

/**
 * Stand-in for the player's log upload: keeps its settings (the app keys and the application that
 * uses it) and uploads nothing.
 */
public class HandleUploadLog {
    private static final HandleUploadLog sInstance = new HandleUploadLog();
    private static volatile String sDebugAppKey;
    private static volatile String sCommercialAppKey;

    private Application mApplication;
    private String mVersion;
    private String mPackageName;
    private boolean mDebug;

    public static void setAppKey(String debugAppKey, String commercialAppKey) {
        sDebugAppKey = debugAppKey;
        sCommercialAppKey = commercialAppKey;
    }

    public static HandleUploadLog getInstance() {
        return sInstance;
    }

    public synchronized void init(Application application, String version, String packageName, boolean debug) {
        mApplication = application;
        mVersion = version;
        mPackageName = packageName;
        mDebug = debug;
    }
}
