package com.nortetec.play;

import android.opengl.GLSurfaceView;

/**
 * Stand-in soft-decode renderer: asks the view to draw each frame the soft player hands over;
 * drawing only clears the view.
 */
public class SWRenderer1 extends RendererBase {

    public SWRenderer1(GLSurfaceView view, int id) {
        super(view);
    }

    public void setFrame(byte[] frame) {
        mView.requestRender();
    }

    @Override
    public void onDrawFrame() {
    }
}
