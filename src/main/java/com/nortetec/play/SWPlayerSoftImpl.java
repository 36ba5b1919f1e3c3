/*
 * Plays a data source without decoding video. start starts the source and a thread that pops raw
 * frames and hands them to an SWViewDisplay, then posts onRenderedFirstFrame to the main thread
 * once a format is known. Audio starts lazily: the stream listener creates one
 * MediaCodecAudioRenderer when the source reports audio while playing. lock guards started, the
 * source and the audio renderer. setDataSource and setDisplay are ignored once started, so both
 * must come before start, and release does not call stop.
 */
package com.nortetec.play;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in soft-decode player: there is no software H.264 decoder here, so a thread pulls video
 * frames from the data source and hands them to the SWViewDisplay (and its stand-in SWRenderer1)
 * undecoded; audio goes through MediaCodecAudioRenderer as in the hard player.
 */
public class SWPlayerSoftImpl extends SWPlayer {
    private static final String TAG = "SWPlayerSoftImpl-j";
    /**
     * Used both as the pop wait and as the sleep after a failed pop, so an idle pass can take up
     * to two such periods.
     */
    private static final int POP_WAIT_MS = 10;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final StreamListener mStreamListener = new StreamListener();
    private MediaCodecRenderer mAudioRenderer = null;
    private Thread mVideoThread = null;
    /**
     * Written by the decode thread and read in onVideoStreamChanged on another thread, hence
     * volatile.
     */
    private volatile boolean mRenderedFirstFrame = false;

    public SWPlayerSoftImpl(Context activity) {
        mActivity = activity;
        mId = SWRuntime.getInstance().genId();
        SWLog.i(TAG, "id:" + mId + ", new SWPlayerSoftImpl");
    }

    @Override
    public void setDataSource(DataSource dataSource) {
        synchronized (lock) {
            if (started) {
                return;
            }
            mDataSource = dataSource;
            dataSource.setOnAudioStreamChangedListener(mStreamListener);
            dataSource.setOnVideoStreamChangedListener(mStreamListener);
            dataSource.setId(mId);
        }
    }

    @Override
    public void setDisplay(SWVideoDisplay display) {
        synchronized (lock) {
            // A null display, or a call while playing, keeps the current one; init marks the new
            // display for soft decoding under this id.
            if (started || display == null) {
                return;
            }
            mSurfaceView = display;
            display.init(DECODE_TYPE_SOFT, mId);
        }
    }

    @Override
    public int start() {
        synchronized (lock) {
            // A second start returns 0 without restarting. A missing source or display gives -1,
            // and a negative source result is returned with nothing marked started.
            if (started) {
                return 0;
            }
            if (mDataSource == null || mSurfaceView == null) {
                return -1;
            }
            int ret = mDataSource.start();
            if (ret < 0) {
                return ret;
            }
            // The display's key handler comes from the source; stop sets it back to null.
            mSurfaceView.setKeyEventHandler(mDataSource.getKeyEventHandler());
            started = true;
            // Reset so that each start reports its own first frame.
            mRenderedFirstFrame = false;
            mVideoThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    decodeLoop();
                }
            }, "SWPlayerSoftImpl_" + mId);
            mVideoThread.start();
            return ret;
        }
    }

    private void decodeLoop() {
        DecoderInputBuffer buffer = new DecoderInputBuffer(null);
        while (started) {
            DataSource source = mDataSource;
            // A pop result of 0 or less, or a frame with no bytes, counts as no frame: the loop
            // sleeps and tries again while started.
            if (source == null || source.popVideoFrame(buffer, POP_WAIT_MS) <= 0 || !buffer.haveData()) {
                Util.sleep(POP_WAIT_MS);
                continue;
            }
            SWVideoDisplay display = mSurfaceView;
            // Only an SWViewDisplay receives frames; with any other display they are dropped but
            // still count toward the first-frame report.
            if (display instanceof SWViewDisplay) {
                ((SWViewDisplay) display).renderFrame(buffer.data);
            }
            // Clears the buffer so the next pop fills the same object from empty.
            buffer.reset();
            final Format format = source.getVideoFormat();
            // Reported once per start, and only when the source knows its format; until then every
            // frame checks getVideoFormat again.
            if (!mRenderedFirstFrame && format != null) {
                mRenderedFirstFrame = true;
                // Posted to the main looper so the listener runs on the UI thread; release removes
                // a post still waiting.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnVideoSizeChangedListener != null) {
                            mOnVideoSizeChangedListener.onRenderedFirstFrame(SWPlayerSoftImpl.this, format.width, format.height);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void stop() {
        synchronized (lock) {
            if (!started) {
                return;
            }
            // The join below runs outside the lock, so onAudioStreamChanged is not held up for the
            // up-to-2 s wait. Because started is already false, that callback creates no new
            // renderer.
            started = false;
            mSurfaceView.setKeyEventHandler(null);
            if (mDataSource != null) {
                mDataSource.stop();
            }
        }
        if (mVideoThread != null) {
            try {
                mVideoThread.join(2000);
            } catch (InterruptedException ignored) {
            }
            mVideoThread = null;
        }
        // The audio renderer is stopped last, under the same lock that guards its creation.
        synchronized (lock) {
            if (mAudioRenderer != null) {
                mAudioRenderer.stop();
                mAudioRenderer = null;
            }
        }
        SWLog.i(TAG, "id:" + mId + ", stop.");
    }

    @Override
    public void pause() {
        // Only audio pauses; the video loop keeps pulling frames.
        if (mAudioRenderer != null) {
            mAudioRenderer.pause();
        }
    }

    @Override
    public void resume() {
        if (mAudioRenderer != null) {
            mAudioRenderer.resume();
        }
    }

    @Override
    public void audioPauseResume(boolean isResume) {
        super.audioPauseResume(isResume);
        if (isResume) {
            resume();
        } else {
            pause();
        }
    }

    @Override
    public SWVideoDisplay detachDisplay() {
        SWVideoDisplay display = mSurfaceView;
        if (display != null) {
            display.resetVideoSize(0, 0);
            display.detach(mId);
            mSurfaceView = null;
        }
        return display;
    }

    @Override
    public void release() {
        // The source is released before its listeners are removed; the display is released next,
        // and both references are cleared.
        if (mDataSource != null) {
            mDataSource.release();
            mDataSource.setOnAudioStreamChangedListener(null);
            mDataSource.setOnVideoStreamChangedListener(null);
            mDataSource = null;
        }
        if (mSurfaceView != null) {
            mSurfaceView.release();
            mSurfaceView = null;
        }
        // Drops a first-frame post still queued, so it cannot reach the listener after release.
        mMainHandler.removeCallbacksAndMessages(null);
    }

    private class StreamListener implements DataSource.OnVideoStreamChangedListener, DataSource.OnAudioStreamChangedListener {
        @Override
        public void onAudioStreamChanged(DataSource dataSource) {
            synchronized (lock) {
                // Only the first audio event while playing creates a renderer; later ones are
                // ignored until stop clears it.
                if (started && mAudioRenderer == null) {
                    mAudioRenderer = new MediaCodecAudioRenderer();
                    mAudioRenderer.setId(mId);
                    mAudioRenderer.start(dataSource);
                }
            }
        }

        @Override
        public void onVideoStreamChanged(DataSource dataSource, int width, int height) {
            SWVideoDisplay display = mSurfaceView;
            // Size changes are reported only after the first frame, and only when the display says
            // the size differs.
            if (display != null && display.isVideoSizeChanged(width, height) && mRenderedFirstFrame
                    && mOnVideoSizeChangedListener != null) {
                mOnVideoSizeChangedListener.onVideoSizeChanged(SWPlayerSoftImpl.this, width, height);
            }
        }

        @Override
        public void onScreenRotation(DataSource dataSource, int rotation) {
            // With a context the player rotates the screen itself and the listener is not told;
            // without one, the listener gets the rotation.
            if (mActivity != null) {
                ScreenHelper.setScreenOrientation(mActivity, rotation);
            } else if (mOnVideoSizeChangedListener != null) {
                mOnVideoSizeChangedListener.onScreenRotation(SWPlayerSoftImpl.this, rotation);
            }
        }
    }
}
