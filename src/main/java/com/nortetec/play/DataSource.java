/*
 * Defines the base stream source that the player code calls for video levels, input forwarding,
 * frame queues and control messages. Most operations here do nothing and report a fixed result:
 * commands return -1 or -3, frame counts and getRef return 0, and hook methods have empty bodies.
 * The only real state is the id, the start flag, the audio and video formats, and the two
 * stream-change listeners. A subclass overrides the operations it supports, so callers must treat
 * a negative return as "not handled".
 */
package com.nortetec.play;

public class DataSource {
    protected int mId = 0;
    /**
     * A zero-length array carries no data; only its object identity is usable, for example as a
     * monitor.
     */
    protected byte[] lock = new byte[0];

    protected boolean started = false;

    /**
     * H.264 parameter sets of the current stream, with start codes.
     */
    protected byte[] sps;
    protected byte[] pps;

    void setId(int id) {
        mId = id;
    }

    protected long getRef() {
        return 0;
    }


    public int setVideoLevels(SWPlayInfo.VideoLevel[] levels) {
        return -1;
    }

    public int setVideoLevel(int index) {
        return -1;
    }

    /**
     * Unlike the other video-level defaults, this overload reports -3, as do the
     * transparent-message and sendInputString defaults, so callers cannot treat every failure code
     * as -1.
     */
    public int setVideoLevel(int resolutionLevel, int width, int height, int videoQuality, int bitrate, int maxFps) {
        return -3;
    }

    public int getVideoLevel() {
        return -1;
    }

    public void setFixedResolution(boolean fixed) {
        // do nothing
    }

    public int requestBack() {
        return -1;
    }

    public int requestHome() {
        return -1;
    }

    public int requestMenu() {
        return -1;
    }

    public int sendAudio(int flag, byte[] data) {
        return -1;
    }

    public int sendVideo(int flag, byte[] data) {
        return -1;
    }

    public int sendKeyEvent(int action, int keyCode) {
        return -1;
    }

    public int sendInputLocation(float longitude, float latitude, float altitude, float floor, float horizontalAccuracy,
                                  float verticalAccuracy, float speed, float direction,
                                  String timestamp) {
        return -1;
    }

    public int sendInputAccelerometer(float xAxis, float yAxis, float zAxis) {
        return -1;
    }

    public int sendInputAltimeter(float altimeterData, float relativeAltitude) {
        return -1;
    }

    public int sendInputGyro(float xAxis, float yAxis, float zAxis) {
        return -1;
    }

    public int sendInputMagnetometer(float xAxis, float yAxis, float zAxis) {
        return -1;
    }

    public int sendInputGravity(float xAxis, float yAxis, float zAxis) {
        return -1;
    }

    protected int recordVideo(String path) {
        return -1;
    }

    protected int start() {
        return -1;
    }

    public int sendInputGameController(int id, int action, int buttons, int x, int y, int rx, int ry, int hat, int hatY) {
        return -1;
    }

    public int reStart() {
        return -1;
    }

    protected void stop() {

    }

    protected void release() {

    }

    protected void collectDecodeTime(int time) {
        //do nothing
    }

    protected void collectVideoRenderer() {
        //do nothing
    }

    public int sendControlGrant(boolean grant) {
        return -1;
    }

    public int currentControlMode() {
        return -1;
    }

    public int copyToRemote(byte[] data) {
        return -1;
    }

    public int screenSharing(int enable) {
        return -1;
    }

    /**
     * The default returns null, so any caller must check the handler before use.
     */
    protected SWKeyEvent getKeyEventHandler() {
        return null;
    }

    /**
     * Both formats stay null until their setters run, so readers must handle a missing format.
     */
    protected Format getAudioFormat() {
        return audioFormat;
    }

    protected void setAudioFormat(Format format) {
        audioFormat = format;
    }

    protected Format getVideoFormat() {
        return videoFormat;
    }

    protected void setVideoFormat(Format format) {
        videoFormat = format;
    }

    /**
     * With popVideoFrame returning -1 and getVideoFrameCount returning 0, a consumer polling this
     * base class sees an empty queue. The audio pair behaves the same way.
     */
    protected int popVideoFrame(DecoderInputBuffer buffer, int flag) {
        return -1;
    }

    protected int getVideoFrameCount() {
        return 0;
    }

    protected int popAudioFrame(DecoderInputBuffer buffer, int flag) {
        return -1;
    }

    protected int getAudioFrameCount() {
        return 0;
    }

    public void setExtraData(int type, String data) {
        //do nothing
    }

    /**
     * audioFormat is private and reachable only through its accessors, while videoFormat is
     * protected, so subclasses may also assign it directly.
     */
    private Format audioFormat;
    protected Format videoFormat;
    private SWPlayInfo.VideoLevel[] videoLevels;

    public int sendTransparentMsgReq(int groupId, String message, String target) {
        return -3;
    }
    public int sendTransparentMsgReq(int groupId, byte[] message, String target) {
        return -3;
    }
    public int sendTransparentMsgRes(int msgId, int result, String body) {
        return -3;
    }

    public int sendInputString(byte[] bytes) {
        return -3;
    }

    protected void setNoOpsTimeOut(long foreground, long background) {
        //do nothing
    }

    protected void resetTime(boolean isResume) {
        //do nothing
    }

    public int aAVTransReq(int mediaType) {
        return -1;
    }

    public static final int TYPE_BACKGROUND = 1;
    public static final int TYPE_FOREGROUND = 2;

    /**
     * Both listeners start as null and are only stored here; code that fires them has to check for
     * null first.
     */
    protected OnAudioStreamChangedListener mOnAudioStreamChangedListener = null;
    protected OnVideoStreamChangedListener mOnVideoStreamChangedListener = null;
    protected void setOnAudioStreamChangedListener(OnAudioStreamChangedListener listener) {
        this.mOnAudioStreamChangedListener = listener;
    }

    protected void setOnVideoStreamChangedListener(OnVideoStreamChangedListener listener) {
        this.mOnVideoStreamChangedListener = listener;
    }

    protected interface OnAudioStreamChangedListener {
        void onAudioStreamChanged(DataSource dataSource);
    }

    /**
     * onVideoStreamChanged reports the new frame width and height, while onScreenRotation reports
     * only a rotation value, which is passed through unchanged.
     */
    protected interface OnVideoStreamChangedListener {
        void onVideoStreamChanged(DataSource dataSource, int width, int height);
        void onScreenRotation(DataSource dataSource, int rotation);
    }
}
