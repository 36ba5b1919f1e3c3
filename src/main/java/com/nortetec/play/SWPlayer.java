/*
 * Builds and holds a player for soft or hard decoding. The static create factory picks the
 * subclass from the decode type, and the base class keeps the data source, display, size listener
 * and a lock for subclasses. Most lifecycle methods here do nothing, and start returns -1 unless a
 * subclass overrides them.
 */
package com.nortetec.play;

import android.content.Context;

public abstract  class SWPlayer {
    private static final String TAG = "SWPlayer-j";

    public final static int DECODE_TYPE_SOFT = 1;
    public final static int DECODE_TYPE_HARD = 2;

    public static SWPlayer create(Context activity, int type) {
        SWPlayer mSWPlayer = null;
        if (type == DECODE_TYPE_SOFT) {
            mSWPlayer = new SWPlayerSoftImpl(activity);
        } else if (type == DECODE_TYPE_HARD) {
            mSWPlayer = new SWPlayerHardImpl(activity);
        } else {
            // Any type other than the two constants gives null, so callers must check the result.
            return null;
        }
        return mSWPlayer;
    }


    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(SWPlayer player, int width, int height);
        void onRenderedFirstFrame(SWPlayer player, int width, int height);
        void onScreenRotation(SWPlayer player, int rotate);
    }

    protected Context mActivity = null;
    protected DataSource mDataSource = null;
    protected OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    protected SWVideoDisplay mSurfaceView = null;

    protected byte[] lock = new byte[0];
    /**
     * Being volatile, a change made by one thread is seen by the others without holding lock.
     */
    protected volatile boolean started = false;
    protected int mId = 0;

    protected SWPlayer() {
    }

    public SWVideoDisplay getmSurfaceView() {
        return mSurfaceView;
    }

    public int getId() {
        return mId;
    }

    public void setDataSource(DataSource source) {}

    public DataSource getDataSource() {
        return mDataSource;
    }

    public void setDisplay(SWVideoDisplay display) {}

    public int start() {
        return -1;
    }

    public void stop() {}

    public void pause() {}

    /**
     * Goes straight to the static Util setting, so no instance field records the resume state.
     */
    public void audioPauseResume(boolean resume) {
        Util.setAudioResume(resume);
    }

    public void resume() {}

    public SWVideoDisplay detachDisplay() {
        return null;
    }

    public void release() {}

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
        mOnVideoSizeChangedListener = l;
    }
}
