package com.nortetec.play;

import android.content.Context;

/**
 * Soft-decode display: SWDisplay initialised for soft decode, whose SWRenderer1 draws each frame
 * the soft player hands over. It has no decoder surface.
 */
public class SWViewDisplay extends SWDisplay {

    public interface OnScreenRotationChangedListener {
        void onScreenRotationChanged(int rotation);
    }

    public SWViewDisplay(Context context) {
        super(context);
    }

    /**
     * Shows one decoded frame.
     */
    void renderFrame(byte[] frame) {
        RendererBase renderer = getRenderer();
        if (renderer instanceof SWRenderer1) {
            ((SWRenderer1) renderer).setFrame(frame);
        }
    }
}
