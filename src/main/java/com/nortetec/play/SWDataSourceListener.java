/*
 * Adapter for playback events: every callback has an empty body, including the three from
 * SWPlayer.OnVideoSizeChangedListener, so a subclass overrides only what it needs. Video size and
 * rotation each come in two overloads, one with the player and one without, and neither form
 * forwards to the other.
 */
package com.nortetec.play;

/**
 * 播放事件回调. 每个方法默认不做处理, 使用方覆盖所需的回调.
 */
public abstract class SWDataSourceListener implements SWPlayer.OnVideoSizeChangedListener {

    public void onTimeOut(int type, long waitTime) {
    }

    /**
     * msgType 为 231(请求) 或 232(响应)
     */
    public void onTransparentMsg(int msgType, int groupId, int controlType, String channel, String data) {
    }

    public void onReconnecting(int reason, int errorCode) {
    }

    public void onControlVideo(int eventId, int errorCode) {
    }

    public void onConnected() {
    }

    public void onDisconnected(int errorCode) {
    }

    public void onVideoSizeChanged(int width, int height) {
    }

    public void onPlayInfo(String playInfo) {
    }

    public void onSensorInput(int type, int state) {
    }

    public void onScreenRotation(int rotation) {
    }

    public void onScreenSharing(boolean sharing, boolean result) {
    }

    public void onCloudAppNotification(String message) {
    }

    public void onCopyFromRemote(String text) {
    }

    public void onOutputBright(float bright) {
    }

    public void onCopyToRemoteRes(int result) {
    }

    public void onControlUserCount(int count) {
    }

    public void onControlQueryAuthReq(int request) {
    }

    public void onControlAuthChangeNotify(int auth) {
    }

    public void onControlTime(int time) {
    }

    /**
     * Needed for OnVideoSizeChangedListener; it does not call the two-argument onVideoSizeChanged
     * above.
     */
    @Override
    public void onVideoSizeChanged(SWPlayer player, int width, int height) {
    }

    @Override
    public void onRenderedFirstFrame(SWPlayer player, int width, int height) {
    }

    @Override
    public void onScreenRotation(SWPlayer player, int rotate) {
    }
}
