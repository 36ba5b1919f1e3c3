/*
 * Callback that a device control uses to report state codes (3xxx, and 30050/30051 for screen
 * orientation) and error codes (8xxx). GameBoxManager also fires CODE_APPLY_SUCCESS itself once a
 * device is acquired.
 */
package com.yd.elvetia.gameboxlib;

public interface DeviceStateListener {

    int CODE_FRAME_SUCCESS = 3001;
    int CODE_APPLY_SUCCESS = 3002;
    int CODE_RECONNECTING = 3003;

    int CODE_NETWORK_CLOSED = 3004;

    int CODE_SCREEN_PORTRAIT = 30050;
    int CODE_SCREEN_LANDSCAPE = 30051;

    int ERROR_TIME_OUT = 8001;
    int ERROR_NO_FRAME = 8002;

    /**
     * 游戏播放错误信息回调
     * @param errorCode 错误码
     */
    void onErrorCodeCallback(int errorCode);

    /**
     * 游戏状态码回调
     * @param statCode 3001:成功获取到第一帧   3002：申请资源成功
     */
    void onStateCodeCallback(int statCode);

}
