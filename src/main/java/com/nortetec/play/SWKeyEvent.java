/*
 * Receives key presses, key releases and touch events; a touch carries coordinate and pressure
 * arrays together with the original MotionEvent.
 */
package com.nortetec.play;

import android.view.MotionEvent;

/**
 * 按键与触摸事件的接收方
 */
public interface SWKeyEvent {
    void OnKeyDown(int keyCode);

    void OnKeyUp(int keyCode);

    void OnTouchEvent(int eventAction, int pointerValidCount, int[] x, int[] y, float[] pressure, MotionEvent motionEvent);
}
