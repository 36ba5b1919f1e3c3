package com.nortetec.play;

import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;

/**
 * Stand-in for the player's GL renderers: the displays hand sizing and drawing to a renderer. It
 * draws no picture of its own.
 */
public abstract class RendererBase {
    protected final GLSurfaceView mView;

    protected RendererBase(GLSurfaceView view) {
        mView = view;
    }

    /**
     * Only the hard-decode renderer has a texture for the decoder; the others return null.
     */
    public SurfaceTexture createSurfaceTexture() {
        return null;
    }

    public void onSurfaceChanged(int width, int height) {
    }

    public abstract void onDrawFrame();

    public void release() {
    }
}
