package com.nortetec.play.log;

import android.app.Application;

/**
 * Stand-in for the player's log upload: takes its settings (the app keys and the application that
 * uses it) and uploads nothing.
 */
public class HandleUploadLog {
    private static final HandleUploadLog sInstance = new HandleUploadLog();

    public static void setAppKey(String debugAppKey, String commercialAppKey) {
    }

    public static HandleUploadLog getInstance() {
        return sInstance;
    }

    public void init(Application application, String version, String packageName, boolean debug) {
    }
}
