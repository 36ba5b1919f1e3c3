package com.nortetec.play;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

/**
 * Stand-in hard-decode renderer: gives the display a SurfaceTexture that the decoder renders into
 * and latches each new image on the GL thread; it draws no quad of its own.
 */
public class SWRenderer2 extends RendererBase {
    private SurfaceTexture mSurfaceTexture;
    private boolean mAttached = false;

    public SWRenderer2(GLSurfaceView view, int id) {
        super(view);
    }

    @Override
    public SurfaceTexture createSurfaceTexture() {
        // Detached: the texture is attached on the GL thread at the first draw.
        mSurfaceTexture = new SurfaceTexture(false);
        return mSurfaceTexture;
    }

    /**
     * The decoder's output format of the latest frame; a stand-in that draws nothing needs none.
     */
    public void handlerFormate(MediaFormat format) {
    }

    @Override
    public void onDrawFrame() {
        if (mSurfaceTexture == null) {
            return;
        }
        if (!mAttached) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
            mSurfaceTexture.attachToGLContext(textures[0]);
            mAttached = true;
        }
        mSurfaceTexture.updateTexImage();
    }

    @Override
    public void release() {
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }
}
