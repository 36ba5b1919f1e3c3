/*
 * Hosts two display views, stacked in the centre: an SWDisplay that starts visible and an
 * SWViewDisplay that starts hidden. setUsingSoftDecode chooses which view getSwDisplay returns at
 * once and posts a visibility swap to a main-looper handler. When force-portrait is on,
 * setViewPortrait resizes whichever view is visible. It acts only once the video size, the video
 * orientation and the screen size measured after layout are all known, so the setters may be
 * called in any order.
 */
package com.nortetec.play;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nortetec.play.log.MCILog;

public class MCISdkView extends FrameLayout {
    private final static int HARD_DECODE_SET  = 0;
    private final static int SOFT_DECODE_SET  = 1;

    private SWDisplay mSwDisplay;
    private SWViewDisplay mSwViewDisplay;
    private boolean mUsingSoftDecode;
    private SdkHandler mSdkHandler;

    public MCISdkView(Context context) {
        super(context);
        initView(context);
    }

    public MCISdkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MCISdkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public MCISdkView(Context context, AttributeSet attrs, int defStyleAttr,
                      int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private int mVideoWidth = -1;
    private int mVideoHeight = -1;
    /**
     * -1 means the orientation is unknown, and setViewPortrait returns early in that case.
     */
    private int mVideoOrientation = -1;

    private int mScreenWidth = -1;
    private int mScreenHeight = -1;

    /**
     * Posted to both views so that it runs after layout. It prefers SWDisplay's measured size and
     * falls back to SWViewDisplay when SWDisplay measures below 1. If the views were already
     * dropped, the resulting exception is caught, and setViewPortrait then returns early because
     * of its null checks.
     */
    private Runnable mScreenSizeRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                mScreenWidth = mSwDisplay.getMeasuredWidth();
                mScreenHeight = mSwDisplay.getMeasuredHeight();

                if (mScreenWidth < 1 || mScreenHeight < 1) {
                    mScreenWidth = mSwViewDisplay.getMeasuredWidth();
                    mScreenHeight = mSwViewDisplay.getMeasuredHeight();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            setViewPortrait();
        }
    };

    private void setViewPortrait() {
        if (!Util.getForcePortrait()
                || mVideoWidth <= 0
                || mVideoHeight <= 0
                || mVideoOrientation <= -1
                || mScreenWidth <= 0
                || mScreenHeight <= 0
                || mSwDisplay == null || mSwViewDisplay == null) {
            return;
        }

        MCILog.d(10, "videoWidth = " + mVideoWidth + ", videoHeight = " + mVideoHeight + ", videoOrientation = " + mVideoOrientation + ", mScreenWidth = " + mScreenWidth + ", mScreenHeight = " + mScreenHeight);

        // Whichever view is visible receives the new size; SWViewDisplay is chosen only while it
        // is VISIBLE.
        View display = mSwDisplay;
        if (mSwViewDisplay.getVisibility() == View.VISIBLE) {
            display = mSwViewDisplay;
        }
        float ratio = (float) mVideoWidth / (float) mVideoHeight;

        int height, width = 0;
        // On a portrait screen of 1080x2340 with 1280x720 video (ratio 1.78): orientation 0 gives
        // 1920x1080, orientation 1 gives the swapped screen size 2340x1080, and any other value
        // gives the full screen. On a landscape screen, orientation 0 keeps the screen height and
        // scales the width by the ratio.
        if (mScreenWidth < mScreenHeight) {
            if (mVideoOrientation == 0 && Util.getForcePortrait()) {
                height = mScreenWidth;
                width = (int) (mScreenWidth * ratio);
            } else {
                if (mVideoOrientation == 1) {
                    height = mScreenWidth;
                    width = mScreenHeight;
                } else {
                    height = mScreenHeight;
                    width = mScreenWidth;
                }
            }
        } else {
            if (mVideoOrientation == 0 && Util.getForcePortrait()) {
                width = (int) (mScreenHeight * ratio);
                height = mScreenHeight;
            } else {
                width = mScreenWidth;
                height = mScreenHeight;
            }
        }

        MCILog.d(10, "dstWidth = " + width + "; dstHeight = " + height);

        ViewGroup.LayoutParams lp = display.getLayoutParams();
        lp.width = width;
        lp.height = height;
        display.setLayoutParams(lp);
    }

    private void initView(Context context) {
        mSwDisplay = new SWDisplay(context.getApplicationContext());
        mSwViewDisplay = new SWViewDisplay(context.getApplicationContext());

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        mSwDisplay.setLayoutParams(lp);

        mSwViewDisplay.setLayoutParams(lp);

        addView(mSwDisplay);
        addView(mSwViewDisplay);

        mSwViewDisplay.setVisibility(GONE);

        mSwViewDisplay.post(mScreenSizeRunnable);
        mSwDisplay.post(mScreenSizeRunnable);

        mSdkHandler = new SdkHandler(Looper.getMainLooper());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping both views makes setViewPortrait return early and the handler skip its changes,
        // while getSwDisplay then returns null.
        removeAllViews();
        mSwDisplay = null;
        mSwViewDisplay = null;
    }

    /**
     * 手动移除View
     */
    public void removeAll(){
        // Performs the same teardown as onDetachedFromWindow, on demand.
        super.onDetachedFromWindow();
        removeAllViews();
        mSwDisplay = null;
        mSwViewDisplay = null;
    }

    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;

        setViewPortrait();
    }

    public void setVideoOrientation(int orientation) {
        mVideoOrientation = orientation;

        setViewPortrait();
    }

    /**
     * The returned view changes at once, but visibility only changes when the main looper handles
     * the message. Until then, getSwDisplay may return a view that is still hidden.
     */
    public void setUsingSoftDecode(boolean usingSoftDecode) {
        mUsingSoftDecode = usingSoftDecode;

        if (mSdkHandler != null) {
            if (mUsingSoftDecode) {
                mSdkHandler.sendEmptyMessage(SOFT_DECODE_SET);
            } else {
                mSdkHandler.sendEmptyMessage(HARD_DECODE_SET);
            }
        }
    }

    public View getSwDisplay() {
        if (mUsingSoftDecode) {
            return mSwViewDisplay;
        }

        return mSwDisplay;
    }

    /**
     * Bound to the main looper, so visibility changes run on the UI thread whichever thread calls
     * setUsingSoftDecode.
     */
    private class SdkHandler extends Handler {
        public SdkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case HARD_DECODE_SET:
                    // The view being shown is changed only when the view being hidden still
                    // exists. After teardown, both cases do nothing.
                    if (mSwViewDisplay != null) {
                        mSwViewDisplay.setVisibility(GONE);

                        if (mSwDisplay != null) {
                            mSwDisplay.setVisibility(VISIBLE);
                        }
                    }
                    break;
                case SOFT_DECODE_SET:
                    if (mSwDisplay != null) {
                        mSwDisplay.setVisibility(GONE);

                        if (mSwViewDisplay != null) {
                            mSwViewDisplay.setVisibility(VISIBLE);
                        }
                    }
                    break;
            }
        }
    }
}
