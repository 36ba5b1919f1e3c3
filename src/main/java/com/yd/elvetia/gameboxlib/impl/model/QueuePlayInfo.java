package com.yd.elvetia.gameboxlib.impl.model;

/**
 * 排队所需信息
 */
public class QueuePlayInfo {
    /**
     * 排队信息刷新间隔(秒)
     */
    private static final int DEFAULT_UPDATE_INTERVAL = 5;

    public GameInfoInner gameInfo;
    public DeviceInfo deviceInfo;
    public int queueUpdateInterval = DEFAULT_UPDATE_INTERVAL;

    /**
     * The member level goes out with each queue request from GameBoxManager, so it is not kept.
     */
    public QueuePlayInfo(GameInfoInner gameInfo, DeviceInfo deviceInfo, int memberLevel) {
        this.gameInfo = gameInfo;
        this.deviceInfo = deviceInfo;
    }
}
