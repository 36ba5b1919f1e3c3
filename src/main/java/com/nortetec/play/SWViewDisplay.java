package com.nortetec.play;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Soft-decode display: the soft player hands it each frame, which its SWRenderer1 draws. Touch
 * and mouse input go through HandlerEvent as on SWDisplay.
 */
public class SWViewDisplay extends GLSurfaceView implements GLSurfaceView.Renderer, SWVideoDisplay {
    private static final String TAG = "SWViewDisplay-j";

    public interface OnScreenRotationChangedListener {
        void onScreenRotationChanged(int rotation);
    }

    private SWRenderer1 renderer;
    private HandlerEvent mHandlerEvent;
    private OnScreenRotationChangedListener mRotationListener;
    private int mId = 0;
    private int mPlayerId = 0;
    private int mOrientation = 0;
    private final byte[] lock = new byte[0];
    private final Point videoSize = new Point(720, 1280);

    public SWViewDisplay(Context context) {
        this(context, null);
    }

    public SWViewDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void init(int decType, int id) {
        mId = id;
        if (renderer == null) {
            renderer = new SWRenderer1(this, id);
        }
    }

    /**
     * Shows one decoded frame.
     */
    void renderFrame(byte[] frame) {
        if (renderer != null) {
            renderer.setFrame(frame);
        }
    }

    @Override
    public boolean attach(int decType, int id) {
        if (decType != SWPlayer.DECODE_TYPE_SOFT) {
            return false;
        }
        synchronized (lock) {
            if (mPlayerId != 0) {
                return false;
            }
            mPlayerId = id;
            return true;
        }
    }

    @Override
    public boolean detach(int id) {
        synchronized (lock) {
            if (mPlayerId != id) {
                return false;
            }
            mPlayerId = 0;
            return true;
        }
    }

    @Override
    public void release() {
        if (mHandlerEvent != null) {
            mHandlerEvent.release();
            mHandlerEvent = null;
        }
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
    }

    @Override
    public void pauseOrResume(boolean pause) {
    }

    @Override
    public long getRef() {
        return 0;
    }

    /**
     * Frames arrive through renderFrame, so there is no decoder surface.
     */
    @Override
    public Surface getSurface() {
        return null;
    }

    @Override
    public void setKeyEventHandler(SWKeyEvent handler) {
        synchronized (lock) {
            if (handler instanceof SWDataSource) {
                mHandlerEvent = new HandlerEvent((SWDataSource) handler, lock, handler, this);
            }
        }
    }

    @Override
    public boolean isVideoSizeChanged(int videoWidth, int videoHeight) {
        if (videoSize.x == videoWidth && videoSize.y == videoHeight) {
            return false;
        }
        videoSize.set(videoWidth, videoHeight);
        return true;
    }

    @Override
    public void resetVideoSize(int videoWidth, int videoHeight) {
        videoSize.set(videoWidth, videoHeight);
    }

    @Override
    public void setOnScreenRotationChangedListener(OnScreenRotationChangedListener listener) {
        mRotationListener = listener;
    }

    @Override
    public void setOrientation(int orientation) {
        mOrientation = orientation;
        if (mRotationListener != null) {
            mRotationListener.onScreenRotationChanged(orientation);
        }
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (Util.isUseMouse() && mHandlerEvent != null && mHandlerEvent.handleMouse(event, videoSize, isPortrait())) {
            return true;
        }
        return onTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mHandlerEvent != null) {
            return mHandlerEvent.handlerTouchEvent(event, videoSize, isPortrait());
        }
        return false;
    }

    private boolean isPortrait() {
        return mOrientation == 0 ? getWidth() < getHeight() : mOrientation == 1;
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        GLES20.glClearColor(0.5f, 0.5f, 0.5f, 1.0f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        if (renderer != null) {
            renderer.onSurfaceChanged(width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (renderer != null) {
            renderer.onDrawFrame();
        }
    }
}
