package com.nortetec.play;

import android.opengl.GLSurfaceView;

/**
 * Stand-in soft-decode renderer: keeps the newest frame the soft player hands over and asks the
 * view to draw; drawing only clears the view.
 */
public class SWRenderer1 extends RendererBase {
    private volatile byte[] mFrame;

    public SWRenderer1(GLSurfaceView view, int id) {
        super(view, id);
    }

    public void setFrame(byte[] frame) {
        mFrame = frame;
        mView.requestRender();
    }

    @Override
    public void onDrawFrame() {
        mFrame = null;
    }

    @Override
    public void release() {
        mFrame = null;
    }
}
