/*
 * Shows decoded video in an OpenGL ES 2.0 view that is also its own renderer, and routes touch and
 * mouse input to a key-event handler. init picks the renderer from the decode type. For hardware
 * decoding it also creates a SurfaceTexture whose new frames call requestRender, plus a Surface
 * that getSurface hands out. The GL thread reports the view size, clears the screen and lets the
 * renderer draw each frame. Only one hardware player at a time can attach, tracked by id under a
 * lock that the input handler also shares.
 */
package com.nortetec.play;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SWDisplay extends GLSurfaceView implements GLSurfaceView.Renderer, SWVideoDisplay {
    private static final String TAG = "SWGLDisplay-j";

    public SWDisplay(Context context) {
        this(context, null);
    }

    public SWDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setFocusable(true);
        setKeepScreenOn(true);
        handlerThread = new HandlerThread("test");
        handlerThread.start();
        setEGLContextClientVersion(2);
        setRenderer(this);
        // Frames are drawn only after requestRender; on the hardware path that call comes from the
        // SurfaceTexture frame callback.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    private Context context;
    private RendererBase renderer;
    private Surface surface;
    private SWDataSource swDataSource;
    private HandlerEvent mHandlerEvent;

    /**
     * Holds a Configuration orientation constant; the default 0 is ORIENTATION_UNDEFINED, so
     * isPortrait compares the view's width and height until setOrientation is called.
     */
    private int mOrientation = 0;
    /**
     * Both stay 0 until the GL thread reports a size, which is how init tells whether a size has
     * already arrived.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int mDecType = 0;
    private int mId = 0;
    /**
     * 0 means no player is attached.
     */
    private int mPlayerId = 0;
    private HandlerThread handlerThread;
    private byte[] lock = new byte[0];
    /**
     * Defaults to 720x1280 until a size is set, and is passed with every touch and mouse event to
     * the handler.
     */
    private final Point videoSize = new Point(720, 1280);

    @Override
    public void init(int decType, int id) {
        mDecType = decType;
        mId = id;
        // A repeated init keeps the existing renderer and only updates the stored decode type and
        // id.
        if (renderer != null)
            return;
        if (decType != SWPlayer.DECODE_TYPE_SOFT) {
            renderer = new SWRenderer2(this, id);
            SurfaceTexture surfaceTexture = renderer.createSurfaceTexture();
            surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    requestRender();
                }
            });
            surface = new Surface(surfaceTexture);
        } else {
            renderer = new SWRenderer1(this, id);
        }

        // If the GL surface was sized before init, onSurfaceChanged ran while renderer was null,
        // so the size is replayed on the GL thread through queueEvent.
        if (viewWidth != 0 && viewHeight != 0) {
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (mDecType == SWPlayer.DECODE_TYPE_SOFT)
                        renderer.onSurfaceChanged(viewWidth, viewHeight);
                    else
                        renderer.onSurfaceChanged(viewWidth, viewHeight);
                }
            });
        }

        SWLog.i(TAG, "id:" + mId + ", init, vw:" + viewWidth + ", vh:" + viewHeight);
    }

    @Override
    public boolean attach(int decType, int id) {
        // Soft decoding cannot attach, so it always gets false.
        if (decType != SWPlayer.DECODE_TYPE_HARD) {
            SWLog.e(TAG, "id:" + id + ", attach, not support this decode type:" + decType);
            return false;
        }

        synchronized (lock) {
            // The first attach wins. For example, attach(hard, 5) returns true, attach(hard, 7)
            // then returns false, detach(7) returns false and detach(5) frees the view.
            if (mPlayerId == 0) {
                mPlayerId = id;
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean detach(int id) {
        synchronized (lock) {
            if (mPlayerId == id) {
                mPlayerId = 0;
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void release() {
        // Fields are set to null after release so later draw calls skip the renderer and later
        // input calls skip the handler.
        if (mHandlerEvent != null) {
            mHandlerEvent.release();
            mHandlerEvent = null;
        }

        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        handlerThread.quit();
        SWLog.i(TAG, "id:" + mId + ", release");
    }

    @Override
    public void pauseOrResume(boolean pause) {

    }

    @Override
    public long getRef() {
        return 0;
    }

    @Override
    public Surface getSurface() {
        return surface;
    }

    @Override
    public void setKeyEventHandler(SWKeyEvent handler) {
        synchronized (lock) {
            // The earlier handler is released; a handler that is not SWDataSource (null on stop)
            // leaves none.
            if (mHandlerEvent != null) {
                mHandlerEvent.release();
                mHandlerEvent = null;
            }
            // swDataSource stays set after a non-SWDataSource handler, so onDrawFrame keeps
            // notifying it.
            if (handler instanceof SWDataSource) {
                swDataSource = (SWDataSource) handler;
                mHandlerEvent = new HandlerEvent(swDataSource, lock,  handler, this);
            }
        }
    }

    @Override
    public boolean isVideoSizeChanged(int videoWidth, int videoHeight) {
        // Stores the new size and reports true only on a change. From 720x1280, a call with
        // 1280x720 returns true, and a second identical call returns false.
        if (videoSize.x == videoWidth && videoSize.y == videoHeight)
            return false;

        videoSize.set(videoWidth, videoHeight);
        return true;
    }

    @Override
    public void resetVideoSize(int videoWidth, int videoHeight) {
        videoSize.set(videoWidth, videoHeight);
    }

    int getDisplayWidth() {
        return viewWidth;
    }

    int getDisplayHeight() {
        return viewHeight;
    }

    @Override
    public void setOnScreenRotationChangedListener(SWViewDisplay.OnScreenRotationChangedListener onRotationChangedListener) {
    }

    @Override
    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    /**
     * With no orientation set, a 1080x1920 view counts as portrait and a 1920x1080 view does not.
     */
    boolean isPortrait() {
        return mOrientation == Configuration.ORIENTATION_PORTRAIT
                || (mOrientation == Configuration.ORIENTATION_UNDEFINED
                && viewWidth < viewHeight);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Mouse events are offered to the handler first when mouse use is on; anything it does not
        // take goes through the touch path.
        if (Util.isUseMouse() && mHandlerEvent != null && mHandlerEvent.handleMouse(event, videoSize, isPortrait()))
            return true;
        return onTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mHandlerEvent != null)
            return mHandlerEvent.handlerTouchEvent(event, videoSize, isPortrait());

        return false;
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        SWLog.i(TAG, "id:" + mId + ", onSurfaceCreated");
        GLES20.glClearColor(0.5f, 0.5f, 0.5f, 1.0f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        SWLog.i(TAG, "id:" + mId + ", onSurfaceChanged, width:" + width + ", height:" + height);
        // The size is stored even when there is no renderer yet, so a later init can pass it on.
        viewWidth = width;
        viewHeight = height;
        GLES20.glViewport(0, 0, width, height);
        if (renderer != null) {
            renderer.onSurfaceChanged(width, height);
        }

    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        if (renderer != null) {
            renderer.onDrawFrame();
        }

        // Runs on the GL thread after every frame drawn, once the renderer has drawn.
        if (swDataSource != null)
            swDataSource.collectVideoRenderer();
    }

    public RendererBase getRenderer() {
        return renderer;
    }
}
