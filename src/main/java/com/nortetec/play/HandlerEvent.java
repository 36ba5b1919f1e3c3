/*
 * Turns Android MotionEvents from a GLSurfaceView into remote input, sent through
 * SWDataSource.sendInputGameController or handed on to SWKeyEvent. handleMouse deals with
 * button-state changes and wheel scrolling, and handlerTouchEvent deals with touches, clicks and
 * moves. Both first call handlerMotionEvent, which scales each pointer into the remote resolution
 * and writes it into the shared mX, mY and mForce buffers. adjustMouseCursor sends an absolute
 * cursor position now and then, using mIsMouseLeftDown and its own timer, and both handlers rely
 * on it. After release() the handler holds no data source, view, lock or key handler.
 */
package com.nortetec.play;

import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.nortetec.play.log.MCILog;

/**
 * <p>
 * HandlerEvent mainly processes touch and gesture, and sends the instructs of touch and gesture, and handles mouse operations.
 * HandlerEvent主要处理触摸、手势、鼠标相关的操作，并发送触摸、手势指令、处理鼠标相关的操作。
 * </p>
 */
public class HandlerEvent {
    /**
     * Caps how many pointers are copied from each event; any extra pointers are ignored.
     */
    private static final int MAX_TOUCH_POINT = 8;
    /**
     * Sentinel meaning "no coordinate recorded yet"; it lies far outside any scaled position.
     */
    private static final int MIN_LOCATION = -9999;
    /**
     * A negative vertical scroll becomes action 1, and zero or positive becomes action 2.
     */
    private static final float MIN_VSCROLL_VALUE = 0;
    /**
     * The scroll value is truncated to an int before this comparison. A value of 2.9 truncates to
     * 2 and does not trigger repeats, while 3.0 does.
     */
    private static final float MID_VSCROLL_VALUE = 2.0F;
    private static final long SCROLL_SLEEP_TIME = 50;
    /**
     * If this many milliseconds pass since the last timer reset, a cursor adjustment is considered
     * even without movement.
     */
    private static final long ADJUST_MOUSE_TIME = 22500L;
    /**
     * Multiplying the view size by this float makes the pointer-to-view ratio a float division.
     */
    private static final float FLOAT_MODULE = 1.0F;

    /**
     * These buffers are reused for every event. Only the first min(pointerCount, 8) entries hold
     * current values, and later entries keep data from older events.
     */
    private final int[] mX = new int[MAX_TOUCH_POINT];
    private final int[] mY = new int[MAX_TOUCH_POINT];
    private final float[] mForce = new float[MAX_TOUCH_POINT];

    private boolean mIsMouseFirstMove = true;
    private int eventAction;
    /**
     * Volatile, so a write from one handler thread is seen by adjustMouseCursor on another thread.
     */
    private volatile boolean mIsMouseLeftDown = false;
    private int mLastCoordinateX = MIN_LOCATION;
    private int mLastCoordinateY = MIN_LOCATION;
    private long mMouseHandlerTime = 0;
    private int mLastAdjustX = MIN_LOCATION;
    private int mLastAdjustY = MIN_LOCATION;
    private int mLastMouseAction = -1;
    private int mLastAction = -1;

    private SWDataSource swDataSource;
    private byte[] lock;
    private SWKeyEvent keyEvent;
    private GLSurfaceView glSurfaceView;


    public void release() {
        swDataSource = null;
        glSurfaceView = null;
        lock = null;
        keyEvent = null;
    }

    public HandlerEvent(SWDataSource swDataSource, byte[] lock, SWKeyEvent keyEvent, GLSurfaceView glSurfaceView) {
        this.swDataSource = swDataSource;
        this.lock = lock;
        this.keyEvent = keyEvent;
        this.glSurfaceView = glSurfaceView;
    }

    /**
     * Handle mouse operations
     * 处理鼠标操作
     * @param event MotionEvent
     * @param remoteResolution Remote Resolution 远程分辨率
     * @param isRemoteProtrait IsRemote Protrait
     * @return bool
     */
    public boolean handleMouse(MotionEvent event, Point remoteResolution, boolean isRemoteProtrait) {
        // action, buttons and isMouse keep their initial values unless a button state or scroll
        // event sets them. The send at the end requires action >= 0 and buttons > 0.
        int action = -1;
        int buttons = -1;
        boolean isMouse = false;
        switch (event.getButtonState()) {
            case MotionEvent.BUTTON_PRIMARY:
                MCILog.d(16, "left mouse button down");
                if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                    MCILog.d(16, "middle mouse move");
                    isMouse = true;
                    buttons = 21;
                    action = event.getAxisValue(MotionEvent.AXIS_VSCROLL) < MIN_VSCROLL_VALUE ? 1 : 2;
                } else {
                    // A primary-button press that is not a scroll is left to touch handling.
                    // Returning here skips the update of mLastMouseAction.
                    return false;
                }
                break;
            case MotionEvent.BUTTON_SECONDARY:
                MCILog.d(16, "right mouse button down");
                isMouse = true;
                action = 1;
                buttons = 20;
                break;
            case MotionEvent.BUTTON_BACK:
                MCILog.d(16, "right mouse button down");
                isMouse = true;
                action = 1;
                buttons = 20;
                break;
            case MotionEvent.BUTTON_TERTIARY:
                MCILog.d(16, "middle mouse button down");
                isMouse = true;
                action = 1;
                buttons = 23;
                break;
            default:
                break;
        }

        if (!isMouse) {
            if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                MCILog.d(16, "middle mouse move");
                action = event.getAxisValue(MotionEvent.AXIS_VSCROLL) < MIN_VSCROLL_VALUE ? 1 : 2;
                buttons = 21;
                if (swDataSource != null && Math.abs((int) Math.abs(event.getAxisValue(MotionEvent.AXIS_VSCROLL))) > MID_VSCROLL_VALUE) {
                    // For a strong wheel turn, extra scroll commands are sent before the normal
                    // send below, with a 50 ms pause between each. Example: if
                    // getAdjustMouseHover() returns 3, j takes the values 1 and 2, giving two
                    // extra sends and 100 ms of blocking, and the send at the end makes three in
                    // total.
                    for (int j = 1; j < Util.getAdjustMouseHover(); j++) {
                        MCILog.d(16, "handleMouse send1 action：" + action + ", buttons: " + buttons + ", vscroll: " + Util.getAdjustMouseHover());
                        swDataSource.sendInputGameController(0, action, 21, 0, 0, 0, 0, 0, 0);
                        Util.sleep(SCROLL_SLEEP_TIME);
                    }
                }
                isMouse = true;
            } else {
                // a button was released: report the button held in the previous event
                action = 2;
                isMouse = true;
                // The previous button state tells which button was released. A primary release
                // returns false, and an unknown state cancels the send by resetting action.
                switch (mLastMouseAction) {
                    case MotionEvent.BUTTON_PRIMARY:
                        MCILog.d(16, "left mouse button up");
                        return false;
                    case MotionEvent.BUTTON_SECONDARY:
                        MCILog.d(16, "right mouse button up");
                        buttons = 20;
                        break;
                    case MotionEvent.BUTTON_BACK:
                        MCILog.d(16, "right mouse button up");
                        buttons = 20;
                        break;
                    case MotionEvent.BUTTON_TERTIARY:
                        MCILog.d(16, "middle mouse button up");
                        buttons = 23;
                        break;
                    default:
                        isMouse = false;
                        action = -1;
                }
            }
        }
        if (isMouse && swDataSource != null && action >= 0 && buttons > 0) {
            handlerMotionEvent(event, remoteResolution, isRemoteProtrait);
            adjustMouseCursor(buttons, mX, mY);
            if (buttons == 19) {
                if (action == 2) {
                    mIsMouseLeftDown = false;
                } else {
                    mIsMouseLeftDown = true;
                }
            }
            // Scroll commands are always sent. Other buttons are sent only when the action differs
            // from the previous one, so repeated press events with action 1 produce a single send
            // until the release (action 2) arrives.
            if ((buttons == 21 || mLastAction != action) && buttons != 19) {
                MCILog.d(16, "handle aMouse sendction：" + action + ", buttons: " + buttons);
                swDataSource.sendInputGameController(0, action, buttons, 0, 0, 0, 0, 0, 0);
            }
            // Recording 2 after a scroll means the next button press, which has action 1, is seen
            // as a change and gets sent.
            if (buttons == 21) {
                mLastAction = 2;
            } else {
                mLastAction = action;
            }
        }
        // Stored so that the next event with no button pressed can report which button was
        // released.
        mLastMouseAction = event.getButtonState();
        return isMouse;
    }

    private void handlerMotionEvent(MotionEvent event, Point remoteResolution, boolean isRemoteProtrait) {
        // The mapping depends on the view having a non-zero size, because each pointer position is
        // divided by the view width and height.
        int dWidth = glSurfaceView.getWidth();
        int dHeight = glSurfaceView.getHeight();
        int remoteResolutionWidth = remoteResolution.x;
        int remoteResolutionHeight = remoteResolution.y;
        // When touch-resolution ignoring is on, a landscape remote size is swapped to portrait
        // dimensions before scaling.
        if (Util.isIgnoreTouchResolution() && remoteResolutionWidth > remoteResolutionHeight) {
            remoteResolutionWidth = remoteResolution.y;
            remoteResolutionHeight = remoteResolution.x;
        }

        for (int i = 0, pointerCount = Math.min(event.getPointerCount(), MAX_TOUCH_POINT); i < pointerCount && i < MAX_TOUCH_POINT; ++i) {
            float currentX = event.getX(i);
            float currentY = event.getY(i);
            MCILog.d(16, "onTouchEvent, currentX:" + currentX + ", currentY:" + currentY);

            float ratioX = currentX / (dWidth * FLOAT_MODULE);
            float ratioY = currentY / (dHeight * FLOAT_MODULE);
            if (remoteResolutionWidth > remoteResolutionHeight) {
                mX[i] = (int) (remoteResolutionWidth * ratioX);
                mY[i] = (int) (remoteResolutionHeight * ratioY);
            } else {
                if (isRemoteProtrait) {
                    mX[i] = (int) (remoteResolutionWidth * ratioX);
                    mY[i] = (int) (remoteResolutionHeight * ratioY);
                } else {
                    // For a landscape view on a portrait remote, the axes are rotated. Example: a
                    // 1080x1920 view touched at (270,480) gives ratioX 0.25 and ratioY 0.25. With
                    // a 720x1280 remote, mX = 720*0.75 = 540 and mY = 1280*0.25 = 320.
                    mX[i] = (int) (remoteResolutionWidth * (1 - ratioY));
                    mY[i] = (int) (remoteResolutionHeight * ratioX);
                }
            }
            MCILog.d(17, "onTouchEvent, mX:" + mX[i] + ", mY:" + mY[i]);
            mForce[i] = event.getPressure(i);
        }
    }

    /**
     * Handle touch sliding and click operations
     * 处理触摸滑动与点击操作
     * @param event MotionEvent
     * @param remoteResolution Remote Resolution 远程分辨率
     * @param isRemoteProtrait IsRemote Protrait
     * @return bool
     */
    public boolean handlerTouchEvent(MotionEvent event, Point remoteResolution, boolean isRemoteProtrait) {
        MCILog.d(16, "event.getToolType(0) " + event.getToolType(0) + "event.getAction()：" + event.getAction() + ", event: " + event.toString());

        // Masking strips the pointer-index bits, so a secondary pointer's down or up event
        // compares as ACTION_POINTER_DOWN or ACTION_POINTER_UP.
        eventAction = event.getAction() & MotionEvent.ACTION_MASK;
        int pointerCount = Math.min(event.getPointerCount(), MAX_TOUCH_POINT);

        handlerMotionEvent(event, remoteResolution, isRemoteProtrait);

        // This compares the raw action, so only the first pointer's down or up takes the
        // mouse-click path when Util.isUseMouse() is on.
        if ((event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) && (event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE
                || event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) && Util.isUseMouse()) {
            int action;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                action = 1;
                mIsMouseLeftDown = true;
                // On a press, the absolute position is sent first as button code 24 with x and y
                // in the fifth and sixth arguments, and then button 19 is pressed. A release sends
                // only the button-19 release.
                swDataSource.sendInputGameController(0, 0, 24, 0, 0, mX[0], mY[0], 0, 0);
            } else {
                action = 2;
                mIsMouseLeftDown = false;
            }
            MCILog.d(16, "HandlerTouchEvent send action: " + action + "buttons: " + 19 + ", x: " + mX[0] + ", y: " + mY[0]);
            swDataSource.sendInputGameController(0, action, 19, 0, 0, 0, 0, 0, 0);
            return true;
        }

        if ((eventAction == MotionEvent.ACTION_HOVER_MOVE || ((eventAction == MotionEvent.ACTION_MOVE) && (event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE ||
                event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER))) && Util.isUseMouse()) {
            // A move in mouse mode is rewritten as a hover move. If neither condition below
            // returns early, this rewritten action is what reaches keyEvent.
            eventAction = MotionEvent.ACTION_HOVER_MOVE;
            MCILog.d(16, "mouse move1 x: " + mX[0] + ", y: " + mY[0] + ", mLastCoordinateX: " + mLastCoordinateX + ", mLastCoordinateY: " + mLastCoordinateY);
            // The event is consumed here if a cursor adjustment was just sent, or if no coordinate
            // has been recorded yet, so the first move always stops here.
            if (adjustMouseCursor(22, mX, mY) || (mLastCoordinateX == MIN_LOCATION)) {
                mLastCoordinateX = mX[0];
                mLastCoordinateY = mY[0];
                return true;
            }
        }

        // Taking the shared lock serialises the hand-off to keyEvent with any other code that
        // holds the same lock object.
        synchronized (lock) {
            if (keyEvent != null) {
                keyEvent.OnTouchEvent(eventAction, pointerCount, mX, mY, mForce, event);
            }
        }
        return true;
    }

    // Sends an absolute cursor position when the mouse moved far enough or long enough ago.
    private boolean adjustMouseCursor(int buttons, int[] x, int[] y) {
        // mMouseHandlerTime starts at 0, and mLastAdjustX/Y start at -9999, so the first call sees
        // a huge gap and elapsed time and passes the check.
        long time = System.currentTimeMillis() - mMouseHandlerTime;
        int gapX = Math.abs(x[0] - mLastAdjustX);
        int gapY = Math.abs(y[0] - mLastAdjustY);
        MCILog.d(16, "adjustMouseCursor gap: " + time + ", mIsMouseFirstMove: " + mIsMouseFirstMove + ", buttons: " + buttons + ", gapX: " + gapX + ", gapY: " +
                gapY + ", time1: " + Util.ADJUST_MOUSE_MIN + ", time2: " + Util.getAdjustMouseCursorTime() + ", mMouseHandlerTime: " + mMouseHandlerTime + ", mIsMouseLeftDown: " + mIsMouseLeftDown);
        if (!mIsMouseLeftDown && (gapX >= Util.ADJUST_MOUSE_MIN || gapY >= Util.ADJUST_MOUSE_MIN || (time >= ADJUST_MOUSE_TIME))) {
            // Once more than getAdjustMouseCursorTime() milliseconds have passed, the timer
            // restarts and sending is re-armed. Without that, at most one absolute position is
            // sent per timer period.
            if (time > Util.getAdjustMouseCursorTime()) {
                mIsMouseFirstMove = true;
                mMouseHandlerTime = System.currentTimeMillis();
            }

            if (mIsMouseFirstMove) {
                mLastAdjustX = x[0];
                mLastAdjustY = y[0];
                MCILog.d(16, "adjustMouseCursor send adjust x: " + x[0] + ", y: " + y[0]);
                swDataSource.sendInputGameController(0, 0, 24, 0, 0, x[0], y[0], 0, 0);
                mIsMouseFirstMove = false;
                return true;
            }
        }
        return false;
    }
}
