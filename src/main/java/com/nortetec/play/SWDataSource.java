/*
 * Connects a native streaming session to Java. Setters and send methods pass parameters, input and
 * sensor data to native calls. The native side reports stream formats through the underscore
 * callbacks and all other events through postEventFromNative. Those events are queued on an
 * EventHandler bound to a looper and delivered there to SWDataSourceListener and the video stream
 * listener. The audio and video callbacks build decoder formats with codec-specific data, and
 * frames are then read through the pop and count methods. A no-operation timeout runs foreground
 * and background countdowns on their own HandlerThread; start() and user input restart them, and
 * when one expires it calls stop() and then onTimeOut.
 */
package com.nortetec.play;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;

import com.nortetec.play.log.MCILog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implements SWKeyEvent itself, so getKeyEventHandler returns this instance and key and touch
 * input from the view goes straight to native send calls.
 */
public class SWDataSource extends DataSource implements SWKeyEvent {
    private static final String TAG = "SWDataSourcer-j";
    /** initial values for float variables */
    private static final float INIT_VALUE_FLOAT = 0.0f;
    //倒计时间隔
    private static final long COUNT_DOWN_INTERVAL = 1000;
    private static final String MIMETYPE_VIDEO_AVC = "video/avc"; // H.264
    /**
     * MIME type of the format built in _onAudioStreamChanged; its initialization data is a
     * two-byte AAC AudioSpecificConfig.
     */
    private static final String MIMETYPE_AUDIO_AAC = "audio/mp4a-latm";
    /**
     * 创建无操作超时定时器
     */
    private static final int CREATE_NO_OPS_TIMEOUT = 0;
    /**
     * 重置定时器
     */
    private static final int RESET_NO_OPS_TIMEOUT = 1;
    //本地sample_rate值
    private static final int[] samplingFreq = {
            96000,
            88200,
            64000,
            48000,
            44100,
            32000,
            24000,
            22050,
            16000,
            12000,
            11025,
            8000
    };

    /**
     * These codes arrive as msg.what through postEventFromNative and are matched in
     * EventHandler.handleMessage; codes not listed there are dropped by its default branch.
     */
    private static final int PLAY_ONRECONNECTING = 199; // start reconnecting
    private static final int PLAY_ONCONNECTED = 200;  // connected
    private static final int PLAY_ONDISCONNECTED	= 201;  // disconnected
    /**
     * Handled by the same onDisconnected callback as PLAY_ONDISCONNECTED, with arg1 passed
     * through, so listeners can tell the two apart only by that argument.
     */
    private static final int PLAY_KICKED_OUT = 2011; // user be kicked out by other one
    private static final int PLAY_ONSCREENROTATION = 202;
    private static final int PLAY_ONSENSORINPUT	= 203;
    /** Info */
    private static final int PLAY_ONINFO = 204;
    /** Control user count */
    private static final int PLAY_ONCONTROLUSERCOUNT = 205;
    /** Control request query auth */
    private static final int PLAY_ONCONTROLQUERYAUTH_REQ = 206;
    /** Control auth change notify */
    private static final int PLAY_ONCONTROLAUTHCHANGE = 207;
    /** Control request auth remain time */
    private static final int PLAY_ONCONTROLTIME = 208;
    /** copy to remote res */
    private static final int PLAY_ONCOPYTOREMOTE_RES = 209;
    /** Control video quality */
    private static final int PLAY_ONCONTROLVIDEO_RES = 210;
    /**
     * Delivered as onScreenSharing with arg1 and arg2 each turned into a boolean that is true when
     * the value is nonzero.
     */
    private static final int PLAY_ONSCREEN_SHARED_RES = 211;     // one user requests screen shared

    // 透传消息
    private static final int PLAY_ONTRANSPARENTMSG_REQ = 231;   // transparent req
    /**
     * For a response, arg1 is the group id, arg2 the control type and obj the data string; a
     * request instead carries the channel in obj and the data in the bundle.
     */
    private static final int PLAY_ONTRANSPARENTMSG_RES = 232;   // transparent res
    /**
     * Both 233 and 235 read their text from msg.obj, but 233 goes to onCloudAppNotification and
     * 235 to onCopyFromRemote.
     */
    private static final int PLAY_ONOUTPUTSTRING = 233;
    private static final int PLAY_ONOUTPUTBRIGHT = 234;
    private static final int PLAY_ONOUTPUTCLIPER = 235;
    /**
     * Divisor for PLAY_ONOUTPUTBRIGHT values; for example arg1 750000 reaches onOutputBright as
     * 750000 / 1000000 = 0.75f.
     */
    private static final float BASE_ONOUTPUTBRIGHT = 1000 * 1000;


    /** The resolution changed */
    private static final int PLAY_RESOLUTION_CHANGED = 999;


    // action codes
    private static final int SW_ACTION_DOWN = 0;                /// action activated
    /**
     * SW_ACTION values are the action argument of native_sendTouchEvent; ACTION_CANCEL and
     * ACTION_UP from MotionEvent both map to SW_ACTION_UP.
     */
    private static final int SW_ACTION_UP = 1;                  /// action released
    private static final int SW_ACTION_MOVE = 2;                /// action continued
    private static final int SW_ACTION_CANCEL = 3;              /// action release outside
    /**
     * Used for scroll-wheel events, where the pointer-count argument carries a direction code of 2
     * or 3 instead of a count.
     */
    private static final int SW_ACTION_ROLLER = 4;              /// action drag roller

    // key value
    private static final int KEY_MENU = 139;
    /**
     * Key codes sent by requestBack, requestHome and requestMenu, each with SW_ACTION_CANCEL as
     * its action.
     */
    private static final int KEY_BACK = 158;
    private static final int KEY_HOME = 172;

    /**
     * Starts at 0 and is returned by getRef; no Java code here assigns it.
     */
    private long mNativeContext = 0;

    /**
     * Public and may be null; every use first checks it for null, so events that come while it is
     * unset are dropped without error.
     */
    public SWDataSourceListener mListener = null;

    /**
     * When ip is non-null and port is positive, setLoginParams uses these instead of its own
     * arguments; set only through specificControl.
     */
    private String specificControlIp = null;  // specific control server ip.
    private int specificPort = 0;     // specific control server port.

    /**
     * Cached copy of the value passed to native; OnTouchEvent forwards ACTION_POINTER_UP only when
     * it is 0 or 2.
     */
    private int mBusinessType = 0;

    //<editor-fold desc="定时器 && Handler">
    private long mBackgroundTimeOut;
    /**
     * Both timeouts are in milliseconds (seconds times 1000 in setNoOpsTimeOut); a value of zero
     * or less means that countdown is never created.
     */
    private long mForeGroundTimeOut;


    /**
     * Created on the timeout thread when CREATE_NO_OPS_TIMEOUT is handled, and set back to null by
     * stop(); either may stay null when its timeout is not positive.
     */
    private MyCountDownTimer mBackgroundCountDownTimer;
    private MyCountDownTimer mForeGroundCountDownTimer;
    /**
     * Owns the looper on which the countdowns are built and restarted; replaced on each effective
     * setNoOpsTimeOut call and quit by stop().
     */
    private HandlerThread mTimeOutHandlerThread;
    private Handler mTimeOutHandler;
    /**
     * Stays null only when neither the calling thread nor the process has a looper; then
     * postEventFromNative and the resolution notice do nothing.
     */
    private EventHandler mEventHandler = null;

    /**
     * A countdown of one type (foreground or background) that logs each tick and, when it ends,
     * stops the session and reports the timeout.
     */
    private final class MyCountDownTimer extends CountDownTimer {

        public MyCountDownTimer(int type, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            mType = type;
        }

        //mType 1是后台定时器 2是前台定时器
        private int mType = -1;

        @Override
        public void onTick(long millisUntilFinished) {
            // Runs every COUNT_DOWN_INTERVAL, so a 30-second timeout logs about 30 times before
            // onFinish.
            MCILog.d(14, "MyCountDownTimer onTick mType: " + mType + ", millisUntilFinished: " + millisUntilFinished);
        }

        @Override
        public void onFinish() {
            if (mListener != null) {
                // The reported duration is picked by type, so the listener gets the configured
                // length of the timer that expired, not the time that has passed.
                long milliSecond = mForeGroundTimeOut;
                if (mType == TYPE_BACKGROUND){
                    milliSecond = mBackgroundTimeOut;
                }
                MCILog.d(14, "MyCountDownTimer onFinish mType: " + mType + ", milliSecond: " + milliSecond);
                // This resolves to SWDataSource.stop(): the session stops, both timers are
                // cancelled and nulled, and the timeout thread is quit before the listener hears
                // of the timeout.
                stop();
                mListener.onTimeOut(mType, milliSecond);
            }

        }
    }
    //</editor-fold>

    public SWDataSource(int id, SWDataSourceListener listener) {
        // Prefers the constructing thread's looper and falls back to the main looper, so listener
        // callbacks run on whichever thread owns that looper.
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }

        // The listener is set before native_setup so that native events posted during setup are
        // not dropped by the null check.
        mListener = listener;
        native_setup(id);
    }

    /**
     * Builds a new array of four presets on each call, so a caller may change the result without
     * affecting later calls; the presets go from the largest frame size to the smallest.
     */
    public static SWPlayInfo.VideoLevel[] getDefaultVideoLevels() {

        SWPlayInfo.VideoLevel[] result = {
                new SWPlayInfo.VideoLevel(2, 720, 1280, 20, 15, 4096, 80, 1),
                new SWPlayInfo.VideoLevel(2, 576, 1024, 20, 15, 2048, 80, 2),
                new SWPlayInfo.VideoLevel(2, 432, 768, 15, 10, 1024, 80, 3),
                new SWPlayInfo.VideoLevel(2, 288, 512, 15, 10, 512, 80, 4)
        };
        return result;
    }

    /**
     * Called once from the constructor with the source id; native_setId later updates the id
     * without setting up again.
     */
    private native void native_setup(int id);

    private native void native_release();

    private native void native_setId(int id);


    /**
     * A return of 0 is treated as success by setPlayParams(SWPlayInfo, ...), which goes on to the
     * play parameters only in that case.
     */
    private native int native_setLoginParams(String controlIp,
                                             int controlPort,
                                             int userId,
                                             String sessionId,
                                             String token,
                                             int instId);

    /**
     * audioSelector is the 3-or-1 code that setPlayParams derives from its playAudio flag.
     */
    private native int native_setPlayParams(String token,
                                            int encodeType,
                                            int videowidth,
                                            int videoheight,
                                            int maxfps,
                                            int minfps,
                                            int bitrate,
                                            int gop,
                                            int fixedresolution,
                                            int maxdelay,
                                            int audioSelector,
                                            int extra1,
                                            int extra2);

    /**
     * levelsLength is the number of packed levels, not a byte count; each level takes 11
     * native-order ints.
     */
    private native int native_setVideoLevels(byte[] levels, int levelsLength);

    private native int native_setVideoLevel(int level);

    private native int native_getVideoLevel();

    private native void native_setFixedResolution(boolean isFixedResolution);

    private native void native_setExtraData(int type, String data);

    private native void native_setReconnectable(boolean isReconnectable);

    private native void native_setBusinessType(int businessType);

    private native void native_setAutoControlVideoQuality(int videoQuality);

    private native int native_start();

    private native void native_stop();

    private native int native_sendControlGrant(boolean isReserve);

    private native int native_copyToRemote(byte[] data);

    private native int native_screenSharing(int reserve);

    private native int native_currentControlMode();

    /**
     * The flag and byte array are passed through unchanged from sendAudio; sendVideo does the
     * same.
     */
    private native int native_sendAudio(int flag, byte[] data);

    private native int native_sendVideo(int flag, byte[] data);

    private native int native_sendKeyEvent(int action, int keyCode);

    private native int native_sendTouchEvent(int action,
                                             int pointerValidCount,
                                             int[] x,
                                             int[] y,
                                             float[] pressure);

    /**
     * Collect the decode time of video
     *
     * @param time decode time
     */
    private native void native_collectDecodeTime(int time);

    private native int native_sendInputLocation(float longitude,
                                                float latitude,
                                                float altitude,
                                                float floor,
                                                float horizontalAccuracy,
                                                float verticalAccuracy,
                                                float speed,
                                                float direction,
                                                String timestamp);

    private native int native_sendInputAccelerometer(float x, float y, float z);

    private native int native_sendInputAltimeter(float altitude, float altitudeAccuracy);

    private native int native_sendInputGyro(float x, float y, float z);

    private native int native_sendInputMagnetometer(float x, float y, float z);

    private native int native_sendInputGravity(float x, float y, float z);

    // 发送空包
    private native int native_sendInputEmpty(byte[] empty);

    // 发送透传消息 请求
    private native int native_sendTransparentMsgReq(int groupId, String message, String target);

    // 发送透传消息 响应
    private native int native_sendTransparentMsgRes(int groupId, int opCode, String msgId);

    private native int native_getAudioFrameCount();

    /**
     * Fills the caller's DecoderInputBuffer; bufferSize is the size the caller passes to
     * popAudioFrame.
     */
    private native int native_popAudioFrame(DecoderInputBuffer buffer, int bufferSize);

    private native int native_getVideoFrameCount();

    private native int native_popVideoFrame(DecoderInputBuffer buffer, int bufferSize);

    /**
     * Takes an event type and eight integer arguments; OnTouchEvent uses it for mouse moves with
     * fixed values plus the pointer position.
     */
    private native int native_sendInputGameController(int eventType, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9);

    private native void native_saveVideo(String filePath);

    private native void native_saveAudio(String filePath);
    private native void native_saveAV(String filePath);

    private native int native_AVTransReq(int type);

    // 主动发送string
    private native int nativeSendInputString(byte[] data);

    private native void nativeCollectVideoRenderer();

    /**
     * The six-argument form of setVideoLevel, which sets a level directly from its parts instead
     * of by index.
     */
    private native int nativeSetVideoLevel2(int resolutionLevel, int width, int height, int videoQuality, int bitrate, int maxFps);

    //<editor-fold desc="以下是从native层回调回来的方法">

    private void _onAudioStreamChanged(int encodeType, int profile, int sampleRateInHz, int channelCount) {
        // Accepts only rates from 8000 to 96000 Hz and mono or stereo; any other value logs and
        // returns, leaving the previous audio format in place.
        if (sampleRateInHz < 8000 || sampleRateInHz > 96000 || channelCount <= 0 || channelCount > 2) {
            // 音频信息无效时，不进行后续处理
            SWLog.i(TAG, "id:" + mId + ", onAudioStreamChanged, sampleRate(" + sampleRateInHz + ") or channelCount(" + channelCount + ") invalid");
            return;
        }
        // Index into samplingFreq, whose order is the AAC sampling-frequency index table; a rate
        // that passes the range check but is not listed, such as 47000, falls back to index 4, the
        // 44100 entry.
        int index = 4;
        for (int i = 0; i < samplingFreq.length; i++) {
            if (samplingFreq[i] == sampleRateInHz) {
                index = i;
                break;
            }
        }

        ArrayList<byte[]> initializationData = new ArrayList<>(1);

        // Packs a 2-byte AAC AudioSpecificConfig: 5 bits of object type (profile + 1), 4 bits of
        // frequency index and 4 bits of channel count. Example: profile 1, 44100 Hz, 2 channels
        // gives index 4, byte0 = (2 << 3) | (4 >> 1) = 0x12 and byte1 = ((4 << 7) & 0x80) | (2 <<
        // 3) = 0x10.
        byte[] bytes = new byte[2];
        bytes[0] = (byte) ((profile + 1) << 3 | (index >> 1));
        bytes[1] = (byte) (((index << 7) & 0x80) | (channelCount << 3));
        initializationData.add(bytes);

        // The profile goes into the format as well as into the config bytes, so both must agree.
        Format format = Format.createAudioSampleFormat(MIMETYPE_AUDIO_AAC, channelCount, sampleRateInHz, profile, initializationData);
        setAudioFormat(format);
        // Notified after setAudioFormat, so the listener can read the new format from this source.
        if (mOnAudioStreamChangedListener != null) {
            mOnAudioStreamChangedListener.onAudioStreamChanged(this);
        }

    }

    private void _onVideoStreamChanged(int videoWidth, int videoHeight, byte[] sps, byte[] pps) {
        // Rejects sizes outside 1 to 65535 and missing parameter sets; in that case the stored
        // sps, pps and video format keep their earlier values.
        if (videoWidth <= 0 || videoWidth > 65535 || videoHeight <= 0 || videoHeight > 65535 || sps == null || pps == null) {
            // 视频信息无效时，不进行后续处理
            SWLog.i(TAG, "id:" + mId + ", onVideoStreamChanged, videoWidth(" + videoWidth + ") or videoHeight(" + videoHeight + ") invalid");
            return;
        }
        MCILog.d(19, "_onVideoStreamChanged videoWidth: " + videoWidth + ", videoHeight: " + videoHeight);

        // The stored parameter sets are the copies returned by Util.addH264Heads, and these same
        // arrays become the format's initialization data.
        this.sps = Util.addH264Heads(sps);
        this.pps = Util.addH264Heads(pps);

        ArrayList<byte[]> initializationData = new ArrayList<>(2);
        initializationData.add(this.sps);
        initializationData.add(this.pps);

        // Records the size in Util before any listener runs, so code that reads Util during the
        // callbacks below sees the new values.
        Util.setVideoWidth(videoWidth);
        Util.setVideoHeight(videoHeight);
        Format format = Format.createVideoSampleFormat(MIMETYPE_VIDEO_AVC, videoWidth, videoHeight, INIT_VALUE_FLOAT, initializationData);        
        setVideoFormat(format);

        // The size-change notice goes through the event handler, so onVideoSizeChanged runs later
        // on the handler's thread, while the stream listener calls below run at once on the
        // calling thread.
        if ((mEventHandler != null)) {
            Message m = mEventHandler.obtainMessage();
            m.what = PLAY_RESOLUTION_CHANGED;
            m.arg1 = videoWidth;
            m.arg2 = videoHeight;
            mEventHandler.sendMessage(m);
        }

        // A landscape frame always reports rotation 1; for example 1280x720 gives 1 whatever
        // rotation was stored, and 720x1280 uses the value last saved by PLAY_ONSCREENROTATION.
        int rotate = 0;
        if (videoWidth > videoHeight) {
            rotate = 1;
        } else {
            rotate = Util.getVideoScreenRotation();
        }

        // onScreenRotation is called before onVideoStreamChanged, so a listener can set its
        // orientation before it handles the new size.
        if (mOnVideoStreamChangedListener != null) {
            MCILog.d(20, "_onVideoStreamChanged videoWidth: " + videoWidth + ", videoHeight: " + videoHeight);
            mOnVideoStreamChangedListener.onScreenRotation(this, rotate);
        }

        if (mOnVideoStreamChangedListener != null) {
            mOnVideoStreamChangedListener.onVideoStreamChanged(this, videoWidth, videoHeight);
        }


    }

    /**
     * Static entry point that takes the target as a plain Object; it wraps each event in a
     * Message, so the listener is always called on the EventHandler's looper and never on the
     * calling thread.
     */
    private static void postEventFromNative(Object thiz, int what,
                                            int arg1, int arg2, String msgId, String data) {
        SWDataSource source = ((SWDataSource) thiz);
        if (source != null) {
            if (source.mEventHandler != null) {
                Bundle bundle = new Bundle();
                // Data always goes into the bundle under "msg", but only the transparent-request
                // case reads it there; the other string events read msg.obj.
                bundle.putString("msg", data);
                // msgId becomes msg.obj, so PLAY_ONINFO, output-string and transparent-response
                // events get their text from this argument, not from data.
                Message m = source.mEventHandler.obtainMessage(what, arg1, arg2, msgId);
                m.setData(bundle);
                source.mEventHandler.sendMessage(m);
            }
        }
    }
    //</editor-fold>

    @Override
    void setId(int id) {
        // Updates both the Java id and the native id so the two stay the same.
        super.setId(id);
        native_setId(id);
    }


    @Override
    protected long getRef() {
        return mNativeContext;
    }

    public int setLoginParams(String controlIp, int controlPort, int userId,
                              String sessionId, String token, int instId) {
        // The override needs both a non-null ip and a positive port; for example
        // specificControl("x", 0) leaves the caller's address in use.
        if (specificControlIp != null && specificPort > 0) {
            controlIp = specificControlIp;
            controlPort = specificPort;
        }
        return native_setLoginParams(controlIp, controlPort, userId, sessionId, token, instId);
    }

    public int setPlayParams(String token, int encodeType,
                             int videowidth, int videoheight, int maxfps, int minfps,
                             int bitrate, int gop, int fixedresolution,
                             int maxdelay, boolean playAudio,
                             int extra1, int extra2) {
        // playAudio true sends selector 3, false sends 1.
        int audioSelector = playAudio ? 3 : 1;
        Log.d(TAG, "setPlayParams resolutionLevel : " + fixedresolution + ", videoQuality : " + maxdelay);
        return native_setPlayParams(token,
                encodeType,
                videowidth,
                videoheight,
                maxfps,
                minfps,
                bitrate,
                gop,
                fixedresolution,
                maxdelay,
                audioSelector,
                extra1,
                extra2);
    }

    public void specificControl(String ip, int port) {
        specificControlIp = ip;
        specificPort = port;
    }

    /**
     * Chains login and play setup: a nonzero resultCode is returned at once, and the play
     * parameters and video levels are sent only when login returns 0.
     */
    public int setPlayParams(SWPlayInfo playInfo, String pPlayerId, int extra1, int extra2) {
        if (playInfo.resultCode != 0) {
            return playInfo.resultCode;
        }

        // padCode is passed as the login token and instId is always 0.
        int ret = setLoginParams(playInfo.controlIp,
                playInfo.controlPort,
                playInfo.userId,
                playInfo.sessionId,
                playInfo.padCode,
                0);

        if (ret == 0) {
            int videowidth = playInfo.width;
            int videoheight = playInfo.height;
            int bitrate = playInfo.bitrate;
            int fixedresolution = playInfo.resolutionLevel;
            SWPlayInfo.VideoLevel[] videoLevels = playInfo.videoLevels;
            // When levels exist, the first level's width, height and bitrate replace the values at
            // the top of playInfo; for example a 720x1280 first level wins over playInfo.width and
            // height.
            if (videoLevels != null && videoLevels.length > 0) {
                videowidth = videoLevels[0].width;
                videoheight = videoLevels[0].height;
                bitrate = videoLevels[0].bitrate;
            }
            // Whatever playInfo holds, fixed resolution is always sent as 0.
            fixedresolution = 0;
            // pPlayerId is sent as the play token, and playInfo.videoQuality takes the maxdelay
            // slot of setPlayParams.
            ret = setPlayParams(pPlayerId,
                    playInfo.encodeType,
                    videowidth,
                    videoheight,
                    playInfo.maxFPS,
                    playInfo.minFPS,
                    bitrate,
                    playInfo.gop,
                    fixedresolution,
                    playInfo.videoQuality,
                    playInfo.playAudio == 1,
                    extra1,
                    extra2);

            // The result of setVideoLevels is not checked; the method returns the setPlayParams
            // result, and a null level array here only makes setVideoLevels return -1.
            setVideoLevels(playInfo.videoLevels);
        }
        return ret;
    }


    @Override
    public int setVideoLevels(SWPlayInfo.VideoLevel[] videoLevels) {
        if (videoLevels == null) {
            return -1;
        }
        // Room for 11 four-byte ints per level; the four default levels need 4 * 11 * 4 = 176
        // bytes.
        int size = videoLevels.length * 11 * 4;
        ByteBuffer buf = ByteBuffer.allocate(size);
        // Native byte order lets the native side read the ints directly from the array.
        buf.order(ByteOrder.nativeOrder());
        int count = 0;
        for (int i = 0; i < videoLevels.length; i++) {

            SWPlayInfo.VideoLevel videoLevel = videoLevels[i];
            // Null entries are skipped and not counted, so the packed levels stay contiguous and
            // any unused bytes at the end stay zero.
            if (videoLevel == null) {
                continue;
            }
            // The native reader expects exactly this field order; adding or moving a field means
            // changing the size factor of 11 and the native layout as well.
            buf.putInt(videoLevel.encodetype);
            buf.putInt(videoLevel.width);
            buf.putInt(videoLevel.height);
            buf.putInt(videoLevel.maxfps);
            buf.putInt(videoLevel.minfps);
            buf.putInt(videoLevel.bitrate);
            buf.putInt(videoLevel.gop);
            buf.putInt(videoLevel.resolutionLevel);
            buf.putInt(videoLevel.videoQuality);
            buf.putInt(videoLevel.maxDelay);
            buf.putInt(videoLevel.minDelay);
            count++;
        }
        // The whole backing array is passed, but only count levels are meant to be read from it.
        return native_setVideoLevels(buf.array(), count);
    }

    @Override
    public int setVideoLevel(int index) {
        return native_setVideoLevel(index);
    }

    @Override
    public int setVideoLevel(int resolutionLevel, int width, int height,
                             int videoQuality, int bitrate, int maxFps) {
        return nativeSetVideoLevel2(resolutionLevel, width, height, videoQuality, bitrate, maxFps);
    }

    @Override
    public int getVideoLevel() {
        return native_getVideoLevel();
    }

    @Override
    public void setFixedResolution(boolean isFixedResolution) {
        native_setFixedResolution(isFixedResolution);
    }

    public void setReconnectable(boolean isReconnectable) {
        native_setReconnectable(isReconnectable);
    }

    public void setBusinessType(int businessType) {
        mBusinessType = businessType;
        native_setBusinessType(businessType);
    }

    public void setAutoControlVideoQuality(int autoSelect) {
        native_setAutoControlVideoQuality(autoSelect);
    }

    @Override
    public int requestBack() {
        // Going through sendKeyEvent means these requests also restart the foreground timeout.
        return sendKeyEvent(SW_ACTION_CANCEL, KEY_BACK);
    }

    @Override
    public int requestHome() {
        return sendKeyEvent(SW_ACTION_CANCEL, KEY_HOME);
    }

    @Override
    public int requestMenu() {
        return sendKeyEvent(SW_ACTION_CANCEL, KEY_MENU);
    }

    @Override
    public int sendAudio(int flag, byte[] data) {
        return native_sendAudio(flag, data);
    }

    @Override
    public int sendVideo(int flag, byte[] data) {
        return native_sendVideo(flag, data);
    }

    @Override
    public int sendKeyEvent(int action, int keyCode) {
        Log.d(TAG, "action : " + action + ", scanCode : " + keyCode);
        // Any key sent through here counts as activity and restarts the foreground countdown
        // before the key goes to native.
        resetTime(true);
        return native_sendKeyEvent(action, keyCode);
    }

    @Override
    public int sendInputLocation(float longitude,
                                 float latitude,
                                 float altitude,
                                 float floor,
                                 float horizontalAccuracy,
                                 float verticalAccuracy,
                                 float speed,
                                 float direction,
                                 String timestamp) {
        return native_sendInputLocation(longitude,
                latitude,
                altitude,
                floor,
                horizontalAccuracy,
                verticalAccuracy,
                speed,
                direction,
                timestamp);
    }

    @Override
    public int sendInputAccelerometer(float x, float y, float z) {
        return native_sendInputAccelerometer(x, y, z);
    }

    @Override
    public int sendInputAltimeter(float altitude, float altitudeAccuracy) {
        return native_sendInputAltimeter(altitude, altitudeAccuracy);
    }

    @Override
    public int sendInputGyro(float x, float y, float z) {
        return native_sendInputGyro(x, y, z);
    }

    @Override
    public int sendInputMagnetometer(float x, float y, float z) {
        return native_sendInputMagnetometer(x, y, z);
    }

    @Override
    public int sendInputGravity(float x, float y, float z) {
        return native_sendInputGravity(x, y, z);
    }

    @Override
    protected int recordVideo(String path) {
        return 0;
    }

    /**
     * 无操作超时处理
     *
     * @param foreground seconds, 大于0时有效，小于等于0则不起作用
     * @param background seconds, 大于0时有效，小于等于0则不起作用
     */
    @Override
    public void setNoOpsTimeOut(long foreground, long background) {
        // Seconds become milliseconds; for example foreground 300 and background 0 give a 300000
        // ms foreground timer and no background timer.
        mForeGroundTimeOut = foreground * 1000;
        mBackgroundTimeOut = background * 1000;
        MCILog.d(14, "setNoOpsTimeOut mForeGroundTimeOut: " + mForeGroundTimeOut + ", mBackgroundTimeOut: mBackgroundTimeOut" + mBackgroundTimeOut);
        // When both are non-positive the method returns before touching the thread, so an earlier
        // timeout setup stays active.
        if (mForeGroundTimeOut <= 0 && mBackgroundTimeOut <= 0) {
            return;
        }

        // CountDownTimer posts its ticks through a Handler bound to the looper of the thread that
        // constructs it. So the timers are built and restarted only from this thread's messages.
        // Each call with a positive timeout starts a new thread and quits the one before.
        if (mTimeOutHandlerThread != null) {
            // The previous thread is quit before the new handler replaces mTimeOutHandler, so
            // messages still queued for the old looper are not handled.
            mTimeOutHandlerThread.quit();
        }
        mTimeOutHandlerThread = new HandlerThread("NoOpsTimeOutThread");
        mTimeOutHandlerThread.start();
        mTimeOutHandler = new Handler(mTimeOutHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                MCILog.d(14, "msg.what: " + msg.what + ", msg.obj： " + msg.obj + ", mForeGroundCountDownTimer: " + mForeGroundCountDownTimer + ", mBackgroundCountDownTimer: " + mBackgroundCountDownTimer);
                switch (msg.what) {
                        // The timers are only built here; nothing counts down until a
                        // RESET_NO_OPS_TIMEOUT message starts one.
                        case CREATE_NO_OPS_TIMEOUT:
                            if (mForeGroundTimeOut > 0) {
                                mForeGroundCountDownTimer = new MyCountDownTimer(TYPE_FOREGROUND, mForeGroundTimeOut, COUNT_DOWN_INTERVAL);
                            }
                            if (mBackgroundTimeOut > 0) {
                                mBackgroundCountDownTimer = new MyCountDownTimer(TYPE_BACKGROUND, mBackgroundTimeOut, COUNT_DOWN_INTERVAL);
                            }
                            break;
                    case RESET_NO_OPS_TIMEOUT:
                        // Unboxes the Boolean that resetTime stored in msg.obj.
                        boolean isResume = (boolean) msg.obj;
                            // Foreground restarts the foreground countdown and cancels the
                            // background one. Background does the opposite, so at most one
                            // countdown runs at a time. The lock keeps stop() from clearing the
                            // timers in between.
                            synchronized (lock) {
                                if (isResume) {
                                    if (mForeGroundCountDownTimer != null) {
                                        mForeGroundCountDownTimer.cancel();
                                        mForeGroundCountDownTimer.start();
                                    }
                                    if (mBackgroundCountDownTimer != null) {
                                        mBackgroundCountDownTimer.cancel();
                                    }
                                } else {
                                    if (mForeGroundCountDownTimer != null) {
                                        mForeGroundCountDownTimer.cancel();
                                    }
                                    if (mBackgroundCountDownTimer != null) {
                                        mBackgroundCountDownTimer.cancel();
                                        mBackgroundCountDownTimer.start();
                                    }
                                }
                            }
                            break;
                }
            }
        };
        // The create message is queued first, so a resetTime call made after this returns is
        // handled once the timers exist.
        mTimeOutHandler.sendEmptyMessage(CREATE_NO_OPS_TIMEOUT);
    }

        /**
     * 当前页面是否是前台
     *
     * @param isResume true： 前台  false： 后台
     */
    @Override
    public void resetTime(boolean isResume) {
        // Does nothing before setNoOpsTimeOut has set up a handler or after stop() has cleared it;
        // the restart itself happens later on the timeout thread.
        MCILog.d(14, "resetTime isResume: " + isResume + ", mTimeOutHandler: " + mTimeOutHandler);
        if (mTimeOutHandler != null) {
            Message m = mTimeOutHandler.obtainMessage();
            m.what = RESET_NO_OPS_TIMEOUT;
            m.obj = isResume;
            mTimeOutHandler.sendMessage(m);
        }
    }

    @Override
    protected int start() {
        int ret;
        // Runs under the same lock as stop and the timer restart, so start and stop never run at
        // the same time as each other or as a restart.
        synchronized (lock) {
            //启动前台定时器
            resetTime(true);
            started = true;
            // started is set before native_start returns, so reStart treats the source as running
            // even if native_start reported an error.
            ret = native_start();
        }
        return ret;
    }

    @Override
    public int sendInputGameController(int eventType, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9) {
        return native_sendInputGameController(eventType, a2, a3, a4, a5, a6, a7, a8, a9);
    }

    @Override
    public int reStart() {
        // Returns -3 without touching native when start has not run or stop has run since.
        int ret = -3;
        synchronized (lock) {
            if (started) {
                started = true;
                // Restarts only the native session; the no-ops timers are not reset here.
                native_stop();
                ret = native_start();
            }
        }
        return ret;
    }

    @Override
    protected void stop() {
        synchronized (lock) {
            // started is cleared first, so a concurrent reStart waiting on the lock will see false
            // and return -3.
            started = false;
            // 主动停止时，释放定时器
            native_stop();
            if (mBackgroundCountDownTimer != null) {
                mBackgroundCountDownTimer.cancel();
                mBackgroundCountDownTimer = null;
            }
            if (mForeGroundCountDownTimer != null) {
                mForeGroundCountDownTimer.cancel();
                mForeGroundCountDownTimer = null;
            }
            if (mTimeOutHandler != null) {
                // Removing queued messages before nulling the handler drops any pending create or
                // reset, so no timer is rebuilt after stop.
                mTimeOutHandler.removeCallbacksAndMessages(null);
                mTimeOutHandler = null;
            }
            if (mTimeOutHandlerThread != null) {
                mTimeOutHandlerThread.quit();
                mTimeOutHandlerThread = null;
            }
            if (mEventHandler != null) {
                // Pending native events not yet delivered are discarded, but the handler is kept,
                // so events posted after stop are still delivered.
                mEventHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    public void saveVideo(String path) {
        native_saveVideo(path);
    }

    public void saveAudio(String path) {
        native_saveAudio(path);
    }

    public void saveAV(String path) {
        native_saveAV(path);
    }

    @Override
    public int aAVTransReq(int type) {
        return native_AVTransReq(type);
    }

    @Override
    public int sendControlGrant(boolean isReserve) {
        return native_sendControlGrant(isReserve);
    }

    @Override
    public int currentControlMode() {
        return native_currentControlMode();
    }

    @Override
    public int copyToRemote(byte[] data) {
        return native_copyToRemote(data);
    }

    @Override
    public int screenSharing(int reserved) {
        return native_screenSharing(reserved);
    }

    /**
     * Collect the decode time of video
     *
     * @param time decode time
     */
    @Override
    protected void collectDecodeTime(int time) {
        native_collectDecodeTime(time);
    }

    /**
     * Collect video renderer
     */
    @Override
    protected void collectVideoRenderer() {
        nativeCollectVideoRenderer();
    }

    @Override
    protected SWKeyEvent getKeyEventHandler() {
        return this;
    }

    @Override
    protected int popVideoFrame(DecoderInputBuffer buffer, int buffSize) {
        return native_popVideoFrame(buffer, buffSize);
    }

    @Override
    protected int getVideoFrameCount() {
        return native_getVideoFrameCount();
    }

    @Override
    protected int popAudioFrame(DecoderInputBuffer buffer, int buffSize) {
        return native_popAudioFrame(buffer, buffSize);
    }

    @Override
    protected int getAudioFrameCount() {
        return native_getAudioFrameCount();
    }

    /**
     * Set extra data use on native code
     */
    @Override
    public void setExtraData(int type, String data) {
        native_setExtraData(type, data);
    }

    /**
     * 发送空包
     */
    public int keeplive() {
        // Sends a new 8-byte zero array on every call.
        byte[] empty = new byte[8];
        return native_sendInputEmpty(empty);
    }

    /**
     * 发送透传消息 请求
     */
    @Override
    public int sendTransparentMsgReq(int groupId, String message, String target) {
        return native_sendTransparentMsgReq(groupId, message, target);
    }

    @Override
    public int sendTransparentMsgReq(int groupId, byte[] message, String target) {
        // message 以 base64 编码传递
        String base64Message = Base64.encodeToString(message, Base64.DEFAULT );
        // Base64.DEFAULT inserts line breaks every 76 characters and ends with a newline, so long
        // messages reach native as wrapped text.
        return native_sendTransparentMsgReq(groupId, base64Message, target);
    }

    /**
     * 发送透传消息 响应
     */
    @Override
    public int sendTransparentMsgRes(int groupId, int opCode, String msgId) {
        return native_sendTransparentMsgRes(groupId, opCode, msgId);
    }

    /**
     * 支持sdk主动send string
     */
    @Override
    public int sendInputString(byte[] data) {
        return nativeSendInputString(data);
    }

    @Override
    protected void release() {
        // Releases native resources only; the timers and the timeout thread are cleared by stop(),
        // not here.
        native_release();
    }

    // SWKeyEvent
    @Override
    public void OnKeyDown(int keyCode) {
        // Sends action code 1 straight to native, bypassing sendKeyEvent, so these key events do
        // not restart the no-ops timeout and are not logged; OnKeyUp below sends 2 the same way.
        native_sendKeyEvent(1, keyCode);
    }

    @Override
    public void OnKeyUp(int keyCode) {
        native_sendKeyEvent(2, keyCode);
    }

    @Override
    public void OnTouchEvent(int eventAction, int pointerValidCount, int[] x, int[] y, float[] pressure, MotionEvent motionEvent) {
        // Every touch or mouse event, including hover and scroll, counts as activity and restarts
        // the foreground countdown.
        resetTime(true);
        // Reads x[0] and y[0], so the arrays must hold at least one element even for scroll and
        // hover events.
        MCILog.d(16, "eventAction: " + eventAction + ", x: " + x[0] + ", y: " + y[0]);
        switch (eventAction) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                native_sendTouchEvent(SW_ACTION_DOWN, pointerValidCount, x, y, pressure);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Marks the first pointerValidCount entries as released with -1 by writing into
                // the caller's arrays; for example with 2 pointers both become (-1, -1, -1.0f).
                Arrays.fill(x, 0, pointerValidCount, -1);
                Arrays.fill(y, 0, pointerValidCount, -1);
                Arrays.fill(pressure, 0, pointerValidCount, -1.0f);
                native_sendTouchEvent(SW_ACTION_UP, pointerValidCount, x, y, pressure);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                native_sendTouchEvent(SW_ACTION_MOVE, pointerValidCount, x, y, pressure);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // For other business types a single finger lifting sends nothing, and the remote
                // side only learns of it at the final ACTION_UP.
                if (mBusinessType == 0 || mBusinessType == 2) {
                    int index = motionEvent.getActionIndex();
                    int id = motionEvent.getPointerId(index);
                    // The pointer id is used as the array index, and only an id below
                    // pointerValidCount is cleared; the others keep their coordinates so they stay
                    // down.
                    if (id >= 0 && id < pointerValidCount) {
                        x[id] = -1;
                        y[id] = -1;
                        pressure[id] = -1.0f;
                    }
                    native_sendTouchEvent(SW_ACTION_UP, pointerValidCount, x, y, pressure);
                }
                break;
            }
            case MotionEvent.ACTION_HOVER_MOVE: {
                if (Util.isUseMouse()) {
                    MCILog.d(16, "mouse move x: " + x[0] + ", y: " + y[0]);
                    // A mouse move is sent as a game-controller event carrying the first pointer's
                    // position in the sixth and seventh arguments.
                    native_sendInputGameController(0, 0, 22, 0, 0, x[0], y[0], 0, 0);
                }
                break;
            }
            case MotionEvent.ACTION_SCROLL: {
                // Overwrites the first two pressure slots with the roller step and count, so
                // pressure must hold at least two elements.
                pressure[0] = Util.getRollerStep();
                pressure[1] = Util.getRollerNum();
                // A negative vertical scroll value gives code 2 and any other value gives 3; for
                // example AXIS_VSCROLL -1.0 sends 2 in place of the pointer count.
                int index = motionEvent.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f ? 2 : 3;
                MCILog.d(16, "ACTION_SCROLL step: " + pressure[0] + ", num: " + pressure[1] + ", index: " + index);
                native_sendTouchEvent(SW_ACTION_ROLLER, index, x, y, pressure);
                break;
            }
        }
    }

    /**
     * Static, so it holds no hidden reference to an outer instance; it reaches the source only
     * through mDataSource and delivers each event code to the matching listener callback.
     */
    private static class EventHandler extends Handler {
        private SWDataSource mDataSource;

        EventHandler(SWDataSource dataSource, Looper looper) {
            super(looper);
            mDataSource = dataSource;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PLAY_ONCONNECTED:
                    if (mDataSource.mListener != null) {
                        mDataSource.mListener.onConnected();
                    }
                    return;
                case PLAY_ONDISCONNECTED:
                    if (mDataSource.mListener != null) {
                        mDataSource.mListener.onDisconnected(msg.arg1);
                    }
                    return;
                case PLAY_ONSCREENROTATION:
                    // Keeps only the remainder, so 3 becomes 1 and 2 becomes 0; Java keeps the
                    // sign, so -1 stays -1.
                    msg.arg1 = msg.arg1 % 2;
                    // Saves the reduced rotation in Util, where _onVideoStreamChanged reads it for
                    // portrait frames.
                    Util.setVideoScreenRotation(msg.arg1);

                    SWLog.i(TAG, " msg.arg1:" + msg.arg1);

                    if (mDataSource.mOnVideoStreamChangedListener != null) {
                        // A landscape video format forces rotation 1 for the stream listener, but
                        // mListener below still gets the reduced native value.
                        if (mDataSource.videoFormat != null && mDataSource.videoFormat.width > mDataSource.videoFormat.height) {
                            MCILog.d(20, "PLAY_ONSCREENROTATION width：" + mDataSource.videoFormat.width + ", height: " + mDataSource.videoFormat.height);
                            mDataSource.mOnVideoStreamChangedListener.onScreenRotation(mDataSource, 1);
                        } else {
                            MCILog.d(20, "PLAY_ONSCREENROTATION rotation: " + msg.arg1);
                            mDataSource.mOnVideoStreamChangedListener.onScreenRotation(mDataSource, msg.arg1);
                        }
                    }

                    if (mDataSource.mListener != null) {
                        mDataSource.mListener.onScreenRotation(msg.arg1);
                    }
                    return;
                case PLAY_ONSENSORINPUT:
                    if (mDataSource.mListener != null) {
                        mDataSource.mListener.onSensorInput(msg.arg1, msg.arg2);
                    }
                    return;
                case PLAY_ONINFO:
                    if (mDataSource.mListener != null) {
                        mDataSource.mListener.onPlayInfo((String) msg.obj);
                    }
                    return;
                case PLAY_RESOLUTION_CHANGED:
                    if (mDataSource.mListener != null) {
                        mDataSource.mListener.onVideoSizeChanged(msg.arg1, msg.arg2);
                    }
                    return;
                case PLAY_KICKED_OUT:
                    if (mDataSource.mListener != null) {
                        mDataSource.mListener.onDisconnected(msg.arg1);
                    }
                    return;
                case PLAY_ONCONTROLUSERCOUNT:
                    if (mDataSource.mListener != null) {
                        mDataSource.mListener.onControlUserCount(msg.arg1);
                    }
                    return;
                case PLAY_ONCONTROLQUERYAUTH_REQ:
                    if (mDataSource.mListener != null) {
                        mDataSource.mListener.onControlQueryAuthReq(msg.arg1);
                    }
                    return;
                case PLAY_ONCONTROLAUTHCHANGE:
                    if (mDataSource.mListener != null) {
                        mDataSource.mListener.onControlAuthChangeNotify(msg.arg1);
                    }
                    return;
                case PLAY_ONCONTROLTIME:
                    if (mDataSource.mListener != null) {
                        mDataSource.mListener.onControlTime(msg.arg1);
                    }
                    return;
                case PLAY_ONCOPYTOREMOTE_RES:
                    if (mDataSource.mListener != null) {
                        mDataSource.mListener.onCopyToRemoteRes(msg.arg1);
                    }
                    return;
                case PLAY_ONCONTROLVIDEO_RES:
                    if (mDataSource.mListener != null) {
                        mDataSource.mListener.onControlVideo(msg.arg1, msg.arg2);
                    }
                    return;
                case PLAY_ONSCREEN_SHARED_RES:
                    if (mDataSource.mListener != null) {
                        mDataSource.mListener.onScreenSharing(msg.arg1 != 0, msg.arg2 != 0);
                    }
                    return;
                case PLAY_ONRECONNECTING:
                    if (mDataSource.mListener != null) {
                        mDataSource.mListener.onReconnecting(msg.arg1, msg.arg2);
                    }
                    return;
                case PLAY_ONTRANSPARENTMSG_REQ:
                case PLAY_ONTRANSPARENTMSG_RES:
                    // getData never returns null, so reading "msg" from the bundle is fine even
                    // when none was set.
                    Bundle bundle = msg.getData();
                    String channel = null;
                    String data = null;
                    int groupId = 0;
                    int controlType = 0;
                    // A request gets its channel from obj, its data from the bundle and group id
                    // 0; a response gets group id and control type from arg1 and arg2, its data
                    // from obj and a null channel.
                    if (PLAY_ONTRANSPARENTMSG_REQ == msg.what) {
                        if (msg.obj instanceof String) {
                            channel = (String) msg.obj;
                        }
                        data = bundle.getString("msg", null);

                        controlType = msg.arg1;
                    } else {
                        groupId = msg.arg1;
                        controlType = msg.arg2;
                        if (msg.obj instanceof String) {
                            data = (String) msg.obj;
                        }
                    }
                    if (mDataSource.mListener != null) {
                        mDataSource.mListener.onTransparentMsg(msg.what, groupId, controlType, channel, data);
                    }
                    return;
                case PLAY_ONOUTPUTSTRING:
                case PLAY_ONOUTPUTCLIPER:
                    // A non-String obj leaves the text null, and the listener is still called with
                    // null.
                    String stringMsg = null;
                    if (mDataSource.mListener != null) {
                        if (msg.obj instanceof String) {
                            stringMsg = (String) msg.obj;
                        }

                        if (PLAY_ONOUTPUTSTRING == msg.what) {
                            mDataSource.mListener.onCloudAppNotification(stringMsg);
                        } else {
                            mDataSource.mListener.onCopyFromRemote(stringMsg);
                        }
                    }
                    return;
                case PLAY_ONOUTPUTBRIGHT:
                    if (mDataSource.mListener != null) {
                        // Float division by BASE_ONOUTPUTBRIGHT turns the scaled integer into a
                        // fraction, for example 500000 into 0.5f.
                        mDataSource.mListener.onOutputBright(msg.arg1 / BASE_ONOUTPUTBRIGHT);
                    }
                    return;
                // Unknown codes, including PLAY_ONTRANSPARENTMSG values outside 231 and 232, are
                // ignored with no callback.
                default:
                    return;
            }
        }
    }
}
