/*
 * Logs through android.util.Log, with an integer category code choosing the tag for each message.
 * Debug output through d is printed only after addLogSwitchTypes has been given a non-empty list
 * that contains that code. Error and info output through e and i is always printed.
 */
package com.nortetec.play.log;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class MCILog {
    /**
     * Maps each category code to its tag name; the static block fills it once with codes 7 through
     * 21.
     */
    private static HashMap<Integer, String> sLogTypes = new HashMap<>(10);
    /**
     * Holds the codes enabled for debug output; only the presence of a key matters, since every
     * value stored is true.
     */
    private static HashMap<Integer, Boolean> sLogSwitchTypes = new HashMap<>(10);

    public static final int LOG_NEW_PHONE_PARAMS = 7;
    public static final int LOG_JOYSTICK_RAW = 8;
    public static final int LOG_REMOTE_CONTROL = 9;
    public static final int LOG_FORCE_PORTRAIT = 10;
    public static final int LOG_SEND_SENSOR = 11;
    public static final int LOG_SEND_AV = 12;
    public static final int LOG_CUT_YUV = 13;
    public static final int LOG_NO_OPS_TIMEOUT = 14;
    public static final int LOG_LOAD_SO = 15;
    public static final int LOG_MOUSE_ROLLER = 16;
    public static final int LOG_TOUCH_HANDLER = 17;
    public static final int LOG_NETWORK = 18;
    public static final int LOG_GLSURFACE_DIRECTION = 19;
    public static final int LOG_SCREEN_DIRECTION = 20;
    public static final int LOG_SOFT_DECODE = 21;

    /**
     * Set to true by the first non-empty call to addLogSwitchTypes; no shown code sets it back to
     * false.
     */
    public static boolean sSetLogTypes;

    static {
        sLogTypes.put(LOG_NEW_PHONE_PARAMS, "NewPhoneParams");
        sLogTypes.put(LOG_JOYSTICK_RAW, "JoyStickRaw");
        sLogTypes.put(LOG_REMOTE_CONTROL, "RemoteControl");
        sLogTypes.put(LOG_FORCE_PORTRAIT, "ForcePortrait");
        sLogTypes.put(LOG_SEND_SENSOR, "SendSensor");
        sLogTypes.put(LOG_SEND_AV, "SendAV");
        sLogTypes.put(LOG_CUT_YUV, "CutYuv");
        sLogTypes.put(LOG_NO_OPS_TIMEOUT, "NoOpsTimeOut");
        sLogTypes.put(LOG_LOAD_SO, "LoadSo");
        sLogTypes.put(LOG_MOUSE_ROLLER, "MouseRoller");
        sLogTypes.put(LOG_TOUCH_HANDLER, "TouchHandler");
        sLogTypes.put(LOG_NETWORK, "Network");
        sLogTypes.put(LOG_GLSURFACE_DIRECTION, "GLSurfaceDirection");
        sLogTypes.put(LOG_SCREEN_DIRECTION, "ScreenDirection");
        sLogTypes.put(LOG_SOFT_DECODE, "SoftDecode");

        sSetLogTypes = false;
    }


    /**
     * Replaces the enabled set rather than adding to it, because the set is cleared first. For
     * example, "8,18" enables only JoyStickRaw and Network. Pieces are not trimmed, so in "8, 18"
     * the piece " 18" throws, is printed and skipped, and only 8 is enabled. A null or empty
     * string leaves the set empty.
     */
    public static void addLogSwitchTypes(String strTypes) {
        sLogSwitchTypes.clear();
        if (!TextUtils.isEmpty(strTypes)) {
            sSetLogTypes = true;
            String[] strLogTypes = strTypes.split(",");
            for (String strType : strLogTypes) {
                try {
                    int type = Integer.valueOf(strType);
                    sLogSwitchTypes.put(type, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void d(int type, String content) {
        // Both the flag and membership are needed; an enabled code with no tag mapping is still
        // dropped by the tag check below.
        if (sSetLogTypes && sLogSwitchTypes.get(type) != null) {
            String tag = sLogTypes.get(type);
            if (!TextUtils.isEmpty(tag)) {
                Log.d(tag, content);
            }
        }
    }

    public static void e(int type, String content) {
        // String concatenation turns an unmapped code into the tag "errornull".
        String tag = "error" + sLogTypes.get(type);
        Log.e(tag, content);
    }

    public static void i(int type, String content) {
        String tag = sLogTypes.get(type);
        Log.i(tag, content);
    }
}
