/*
 * Process-wide player settings kept in volatile static fields, so each thread sees the latest
 * value a setter wrote. Setters store values as given, with no range checks. It also has helpers
 * that put an H.264 start code in front of data, round a division up, and sleep without losing an
 * interrupt.
 */
package com.nortetec.play;

/**
 * 播放器的全局设置与工具方法
 */
public class Util {
    /**
     * 鼠标位置校正的最小距离(像素)
     */
    public static final int ADJUST_MOUSE_MIN = 10;

    private static volatile int sVideoWidth = 0;
    private static volatile int sVideoHeight = 0;
    private static volatile boolean sVideoChanged = false;
    private static volatile int sVideoScreenRotation = 0;
    private static volatile boolean sAudioResume = true;
    private static volatile boolean sForcePortrait = false;
    private static volatile boolean sUseMouse = false;
    /**
     * 两次鼠标位置校正的最短间隔(毫秒)
     */
    private static volatile int sAdjustMouseCursorTime = 3000;
    private static volatile int sAdjustMouseHover = 3;
    private static volatile int sRollerStep = 1;
    private static volatile int sRollerNum = 1;
    /**
     * 无视频数据超时(毫秒), 必须大于 0
     */
    private static volatile long sNoVideoDataTimeout = 15000;
    private static volatile boolean sIgnoreTouchResolution = false;

    /**
     * Four-byte Annex B start code, put in front of data that has none.
     */
    private static final byte[] H264_START_CODE = {0, 0, 0, 1};

    public static void setVideoWidth(int width) {
        sVideoWidth = width;
    }

    public static void setVideoHeight(int height) {
        sVideoHeight = height;
    }

    public static void setVideoChanged(boolean changed) {
        sVideoChanged = changed;
    }

    public static int getVideoScreenRotation() {
        return sVideoScreenRotation;
    }

    public static void setVideoScreenRotation(int rotation) {
        sVideoScreenRotation = rotation;
    }

    public static boolean isAudioResume() {
        return sAudioResume;
    }

    public static void setAudioResume(boolean resume) {
        sAudioResume = resume;
    }

    public static boolean getForcePortrait() {
        return sForcePortrait;
    }

    /**
     * A null Boolean counts as false, so unboxing cannot throw.
     */
    public static void setForcePortrait(Boolean forcePortrait) {
        sForcePortrait = forcePortrait != null && forcePortrait;
    }

    public static boolean isUseMouse() {
        return sUseMouse;
    }

    public static void setUseMouse(boolean useMouse) {
        sUseMouse = useMouse;
    }

    public static int getAdjustMouseCursorTime() {
        return sAdjustMouseCursorTime;
    }

    public static void setAdjustMouseCursorTime(int time) {
        sAdjustMouseCursorTime = time;
    }

    public static int getAdjustMouseHover() {
        return sAdjustMouseHover;
    }

    public static void setAdjustMouseHover(int hover) {
        sAdjustMouseHover = hover;
    }

    public static int getRollerStep() {
        return sRollerStep;
    }

    public static void setRollerStep(int step) {
        sRollerStep = step;
    }

    public static int getRollerNum() {
        return sRollerNum;
    }

    public static void setRollerNum(int num) {
        sRollerNum = num;
    }

    public static long getNoVideoDataTimeout() {
        return sNoVideoDataTimeout;
    }

    public static void setNoVideoDataTimeout(long timeout) {
        sNoVideoDataTimeout = timeout;
    }

    public static boolean isIgnoreTouchResolution() {
        return sIgnoreTouchResolution;
    }

    public static void setIgnoreTouchResolution(boolean ignore) {
        sIgnoreTouchResolution = ignore;
    }

    /**
     * 没有 H.264 起始码(00 00 00 01 或 00 00 01)时在前面加上 00 00 00 01
     */
    public static byte[] addH264Heads(byte[] data) {
        if (data == null) {
            return null;
        }
        // Data that already starts with a four-byte start code is returned as the same array, not
        // copied.
        if (data.length >= 4 && data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 1) {
            return data;
        }
        // A three-byte start code also counts as framed, so 00 00 01 65 comes back unchanged.
        if (data.length >= 3 && data[0] == 0 && data[1] == 0 && data[2] == 1) {
            return data;
        }
        // Otherwise the data is copied into a new array four bytes longer. 67 42 becomes 00 00 00
        // 01 67 42, and a short 00 00 becomes 00 00 00 01 00 00.
        byte[] result = new byte[data.length + H264_START_CODE.length];
        System.arraycopy(H264_START_CODE, 0, result, 0, H264_START_CODE.length);
        System.arraycopy(data, 0, result, H264_START_CODE.length, data.length);
        return result;
    }

    public static int ceilDivide(int numerator, int denominator) {
        // This rounds up for positive operands: 7 and 3 give (7+3-1)/3 = 9/3 = 3, while 6 and 3
        // give 8/3 = 2. A zero denominator throws ArithmeticException.
        return (numerator + denominator - 1) / denominator;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Catching the exception cleared the interrupt flag, so it is set again for callers to
            // see. The sleep still ends early.
            Thread.currentThread().interrupt();
        }
    }
}
