/*
 * Maps each gamepad button to the fixed key code sent to the device, read through getKey.
 */
package com.yd.elvetia.gameboxlib;

/**
 * 手柄按键, getKey 为发往设备的键值
 */
public enum GamePadKey {
    GAMEPAD_MENU(139),
    GAMEPAD_BACK(158),
    GAMEPAD_HOME(172);

    private final int key;

    GamePadKey(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
