/*
 * Turns the rotation reported for the remote picture into a requested Activity orientation. A
 * process-wide flag forces landscape whatever the rotation is, and the orientation is applied on
 * the UI thread.
 */
package com.nortetec.play;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

/**
 * 按云端画面方向设置界面方向: rotation 1 为横屏, 0 为竖屏
 */
public class ScreenHelper {
    private static volatile boolean sForceLandScape = false;

    public static void setForceLandScape(boolean forceLandScape) {
        sForceLandScape = forceLandScape;
    }

    public static void setScreenOrientation(Context context, int rotation) {
        // Only an Activity can request an orientation, so any other context is ignored.
        if (!(context instanceof Activity)) {
            return;
        }
        final Activity activity = (Activity) context;
        // Any rotation other than 1, such as 0 or 3, gives portrait unless landscape is forced.
        final int orientation = (sForceLandScape || rotation == 1)
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        // Because of runOnUiThread, callers may be on any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.setRequestedOrientation(orientation);
            }
        });
    }
}
