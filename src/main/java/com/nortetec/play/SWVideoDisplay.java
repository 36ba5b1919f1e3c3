/*
 * Methods a player calls on its video view, keyed by decoder type and player id: binding and
 * unbinding it, the Surface and a reference value, key events, video size checks and screen
 * orientation.
 */
package com.nortetec.play;

import android.view.Surface;

/**
 * 播放器使用的显示控件
 */
public interface SWVideoDisplay {
    void init(int decType, int id);

    boolean attach(int decType, int id);

    boolean detach(int id);

    void release();

    void pauseOrResume(boolean pause);

    long getRef();

    Surface getSurface();

    void setKeyEventHandler(SWKeyEvent handler);

    boolean isVideoSizeChanged(int videoWidth, int videoHeight);

    void resetVideoSize(int videoWidth, int videoHeight);

    void setOnScreenRotationChangedListener(SWViewDisplay.OnScreenRotationChangedListener listener);

    void setOrientation(int orientation);
}
