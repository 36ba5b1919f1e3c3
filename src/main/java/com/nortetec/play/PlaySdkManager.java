/*
 * Sets up and drives a streaming playback session that runs on a native library. The static init
 * loads that library, either through a network library check or from a local or packaged path,
 * retries some load failures, and then initializes SWRuntime. Each instance owns one SWPlayer
 * built in the constructor. setParams parses the connection string into an SWDataSource and binds
 * it to that player and a view, and start, pause, resume, stop and release then drive the player.
 * Settings made before setParams are cached in fields and applied when the data source is built;
 * later calls forward them at once. The expected order is init, constructor, setParams, start.
 */
package com.nortetec.play;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.nortetec.play.log.HandleUploadLog;
import com.nortetec.play.log.MCILog;
import com.nortetec.play.so.HandlerNetworkRequest;

public class PlaySdkManager {
    /**
     * Log level codes from 1 to 6; none of them is read inside this class.
     */
    public static final int LOG_DEFAULT = 1;
    public static final int LOG_VERBOSE = 2;
    public static final int LOG_DEBUG = 3;
    public static final int LOG_INFO = 4;
    public static final int LOG_WARN = 5;
    public static final int LOG_ERROR = 6;

    /**
     * 视频流档位自动控制
     */
    public static final int VIDEO_LEVEL_AUTO = 0;

    /**
     * 标清档位
     */
    public static final int VIDEO_LEVEL_SD = 1;

    /**
     * 高清档位
     */
    public static final int VIDEO_LEVEL_HD = 2;

    /**
     * 标准档位
     */
    public static final int VIDEO_LEVEL_STANDARD = 3;

    /**
     * 流畅档位
     */
    public static final int VIDEO_LEVEL_FLUENCY = 4;

    /**
     * 最大档位
     */
    public static final int VIDEO_LEVEL_MAX = 5;

    /**
     * Sensor type codes for sendSensorData and sendAVData. LOCATION is not handled by
     * sendSensorData, which returns -2 for it; location goes through sendLocationData instead.
     */
    public static final int SENSOR_TYPE_LOCATION = 201;
    public static final int SENSOR_TYPE_ACCELEROMETER = 202;
    public static final int SENSOR_TYPE_ALTIMETER = 203;
    public static final int SENSOR_TYPE_GYRO = 204;
    public static final int SENSOR_TYPE_MAGNETOMETER = 205;
    public static final int SENSOR_TYPE_AUDIO = 211;

    /**
     * Video and audio stream types accepted by sendAVData as its first argument; the front and
     * back video types both go to the same sendVideo call.
     */
    public static final int SENSOR_TYPE_FRONT_VIDEO = 199;
    public static final int SENSOR_TYPE_BACK_VIDEO = 212;
    public static final int SENSOR_TYPE_GRAVITY = 213;

    /**
     * Reason code that setParams passes to onDisconnected when the connection string cannot be
     * parsed.
     */
    public static final int PARSE_CONNECT_INFO_FAILED = 20003;

    /**
     * 前台超时时间
     */
    public static final int FOREGROUND_TIMEOUT = 20004;
    public static final int BACKGROUND_TIMEOUT = 20005;
    /*
   音频：AAC_SPECIAL_FRAME = 0x00, AAC_ORDINARY_FRAME = 0x01,
   */
    public static final int AUDIO_ENCODEC_AAC_SPECIAL_FRAME = 0x00;
    public static final int AUDIO_ENCODEC_AAC_ORDINARY_FRAME = 0x01;
    /*
    H264：SPS_FRAME = 0x00, PPS_FRAME = 0x01, I_FRAME = 0x02, P_FRAME = 0x03.

     */
    public static final int AUDIO_ENCODEC_H264_SPS_FRAME = 0x00;
    public static final int AUDIO_ENCODEC_H264_PPS_FRAME = 0x01;
    public static final int AUDIO_ENCODEC_H264_I_FRAME = 0x02;
    public static final int AUDIO_ENCODEC_H264_P_FRAME = 0x03;

    /**
     * Pause in milliseconds that reConnect waits between stop and start, blocking the calling
     * thread.
     */
    private static final int RECONNECT_SLEEP_TIME = 500;
    /**
     * Level list cached by setVideoLevels so setParams can copy it into the parsed play info; it
     * is copied only when it holds more than two entries.
     */
    private SWPlayInfo.VideoLevel[] mVideoLevels = null;
    /**
     * Last level object given to setVideoLevel(VideoLevel); start reapplies it, or falls back to
     * the SD index when it is null.
     */
    private SWPlayInfo.VideoLevel mVideoLevel = null;

    /**
     * Replaced by the constructor; it picks the SWPlayer decode mode and also the view's
     * soft-decode flag in setParams.
     */
    private int mDecodeType = SWPlayer.DECODE_TYPE_HARD;

    /**
     * Cached so that a value set before setParams reaches the data source when it is built.
     */
    private int mBusinessType = 0;
    private int mAutoControlVideoQuality = 0;

    /**
     * Static and read only inside init, so setUseLocalSo must run before init to have any effect;
     * when true, the bundled "mci" library is loaded and the network check is skipped.
     */
    private static Boolean sUseLocalSo = false;

    public static void setUseLocalSo(boolean useLocalSo) {
        sUseLocalSo = useLocalSo;
    }

    private static final String APPKEY_DEBUG = "YOUR_DEBUG_APP_KEY";
    private static final String APPKEY_COMMERCIAL = "YOUR_COMMERCIAL_APP_KEY";
    static {
        // Runs once when the class loads, so HandleUploadLog has both app keys before any init or
        // instance exists.
        HandleUploadLog.setAppKey(APPKEY_DEBUG,APPKEY_COMMERCIAL);
    }

    /**
     * 初始化
     *
     * @param application
     * @param soFile         so文件的全路径
     * @param logLevel       日志等级
     * @param writeLogToFile 是否写文件
     * @param callBack       初始化回调处理
     * @param hostUrl        域名
     * @param dc             dc
     * @param sc             sc
     * @param using64Bitso   是否下载64位so库
     * @param logFilePath    日志文件路径
     */
    public static void init(Application application, String soFile, int logLevel, Boolean writeLogToFile, PlayInitListener callBack, String hostUrl, String dc, String sc, Boolean using64Bitso, String logFilePath) {
        // Starts the load with attempt number 1; the private overload uses that number to cap
        // retries.
        init(application, soFile, logLevel, writeLogToFile, callBack, hostUrl, dc, sc, using64Bitso, logFilePath, 1);
    }

    private static void init(Application application, String soFile, int logLevel, Boolean writeLogToFile, PlayInitListener callBack, String hostUrl, String dc, String sc, Boolean using64Bitso, String logFilePath, int num) {

        // The version string passed here matches what getVersion returns; keep the two in step.
        HandleUploadLog.getInstance().init(application, "3.0.16", application.getPackageName(), true);

        // The network check runs only when no local library is requested and no so path is given;
        // a non-empty soFile is loaded straight from that full path.
        if (!sUseLocalSo && TextUtils.isEmpty(soFile)) {
            final HandlerNetworkRequest networkRequest = new HandlerNetworkRequest();
            MCILog.e(15, "initCallBack num: " + num);
            // The callback fires asynchronously from checkLib. The caller's callBack is not told
            // about attempts that get retried, only about the final outcome.
            networkRequest.checkLib(hostUrl, dc, sc, using64Bitso, application, new PlayInitListener() {
                @Override
                public void initCallBack(int resultCode, String info) {
                    MCILog.e(15, "initCallBack resultCode: " + resultCode + ", msg: " + info);
                    if (0 == resultCode) {
                        // A zero result initializes the runtime and then also falls through to the
                        // else branch below, which reports 0 to the caller.
                        SWRuntime.getInstance().init(application, soFile, logLevel, writeLogToFile, logFilePath);
                    }
                    // 加载失败时最多重试两次，必要时改用32位so
                    if (resultCode == 10005 && !TextUtils.isEmpty(info) && info.contains("-11") && num < 3) {
                        boolean status = using64Bitso;
                        if (info.contains("64-bit instead of 32-bit")) {
                            // When the message reports a 64-bit versus 32-bit mismatch, the next
                            // attempt asks for the 32-bit library; otherwise it keeps the current
                            // choice.
                            status = false;
                        }
                        MCILog.e(15, "using64Bitso : " + status);
                        // The old request is released before the recursive call, because each
                        // attempt builds its own HandlerNetworkRequest.
                        networkRequest.release();
                        init(application, soFile, logLevel, writeLogToFile, callBack, hostUrl, dc, sc, status, logFilePath, num + 1);
                    } else {
                        if (null != callBack) {
                            callBack.initCallBack(resultCode, info);
                        }
                        networkRequest.release();
                    }
                }
            });
        } else {
            try {
                if (sUseLocalSo) {
                    // loadLibrary resolves "mci" by name from the app's native library
                    // directories, while System.load needs the absolute path given in soFile.
                    System.loadLibrary("mci");
                } else {
                    System.load(soFile);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                String errorStr = "errCode\uff1a-12, info: can't find so";
                if (null != callBack) {
                    callBack.initCallBack(10005, errorStr);
                }
                return;
            }
            // Reached only after a successful load. Note that soFile is still passed to the
            // runtime even when the bundled library was used.
            SWRuntime.getInstance().init(application, soFile, logLevel, writeLogToFile, logFilePath);
            if (null != callBack) {
                callBack.initCallBack(0, "load local so!");
            }
        }
    }

    private SWPlayer mSwPlayer;
    private SWDataSource mSwDataSource;
    private SWDataSourceListener mSWDataSourceListener;
    private MCISdkView mMCISdkView;
    private String mPadCode;

    /**
     * Audio state reused across calls: setParams pushes it into Util, and resume reapplies it
     * after the player resumes; audioPauseOrResume updates it.
     */
    public boolean mIsAudioResume = true;

    /**
     * Builds the player once per instance with the chosen decoder. Because release nulls the
     * player and nothing recreates it, a released manager cannot be started again.
     */
    public PlaySdkManager(Context context, Boolean softwareDecode) {
        if (softwareDecode) {
            mDecodeType = SWPlayer.DECODE_TYPE_SOFT;
            Log.d("MCI", "useSoftDecode");
        } else {
            mDecodeType = SWPlayer.DECODE_TYPE_HARD;
            Log.d("MCI", "useHardDecode");
        }
        mSwPlayer = SWPlayer.create(context, mDecodeType);

        // 不强制横屏显示
        ScreenHelper.setForceLandScape(false);
    }

    public MCISdkView getMCISdkView() {
        return mMCISdkView;
    }

    /**
     * 设置回调事件
     *
     * @param listener
     */
    public void setSWDataSourceListener(final SWDataSourceListener listener) {
        // Replaces the listener only on this manager. A data source that setParams built earlier
        // keeps the listener it was constructed with.
        this.mSWDataSourceListener = listener;
    }

    /**
     * 设置参数
     *
     * @param param          服务器返回的回话信息
     * @param userData       用户自定义数据
     * @param userDataLength 用户自定义数据长度
     * @param connectTimeout 多长时间没接收到数据断开连接
     * @param view           视频控件
     * @param listener       回调
     * @return 成功返回 0，解析连接信息失败返回 -2
     */
    public int setParams(String param,
                         String userData,
                         int userDataLength,
                         int connectTimeout,
                         MCISdkView view,
                         SWDataSourceListener listener) {

        // view must be non-null because it is used before any check; its decode flag is kept in
        // line with the player's decode type.
        if (mDecodeType == SWPlayer.DECODE_TYPE_SOFT) {
            view.setUsingSoftDecode(true);
        } else {
            view.setUsingSoftDecode(false);
        }
        mMCISdkView = view;
        View videoView = view.getSwDisplay();
        this.mSWDataSourceListener = listener;

        int previewErrCode = 0;
        // A null parse result or a non-zero result code both lead to the failure branch, which
        // returns -2.
        SWPlayInfo playInfo = SWPlayInfo.parse(param);
        if (null != playInfo && playInfo.getResultCode() == 0) {
            mPadCode = playInfo.getPadCode();
            // Levels set earlier override those in the connection info only when there are at
            // least three. For example, two cached levels leave the parsed list in place.
            if (null != mVideoLevels && mVideoLevels.length > 2) {
                playInfo.videoLevels = mVideoLevels;
            }
            // Each successful call builds a new data source bound to this player's id, and the
            // previous one is dropped. Cached business type and auto-quality settings are pushed
            // before it is attached to the player.
            mSwDataSource = new SWDataSource(mSwPlayer.getId(), mSWDataSourceListener);
            mSwDataSource.setPlayParams(playInfo, userData, userDataLength, connectTimeout);
            mSwDataSource.setBusinessType(mBusinessType);
            mSwDataSource.setAutoControlVideoQuality(mAutoControlVideoQuality);
            Util.setAudioResume(mIsAudioResume);
            mSwPlayer.setDataSource(mSwDataSource);
            // The display is attached only when the view's display is an SWVideoDisplay; any other
            // View leaves the player without a display.
            if (videoView instanceof SWVideoDisplay) {
                mSwPlayer.setDisplay((SWVideoDisplay) videoView);
            }
            mSwPlayer.setOnVideoSizeChangedListener(mSWDataSourceListener);
        } else {
            if (null != mSWDataSourceListener) {
                mSWDataSourceListener.onDisconnected(PlaySdkManager.PARSE_CONNECT_INFO_FAILED);
            }
            previewErrCode = -2;
        }
        return previewErrCode;
    }

    /**
     * 开始播放
     *
     * @return 播放器启动的返回值，播放器为空时返回 -1
     */
    public int start() {
        int errCode = -1;
        // The decode error callback is static on MediaCodecRenderer, so the most recent start wins
        // across instances. It reports the error once, clears the listener so a repeat error is
        // not reported, and then stops playback.
        MediaCodecRenderer.setDecodeCallBack(new MediaCodecRenderer.DecodeCallBack() {
            @Override
            public void onErrorCallBack(int errorCode, String errorMsg) {
                if (null != mSWDataSourceListener) {
                    mSWDataSourceListener.onDisconnected(errorCode);
                    mSWDataSourceListener = null;
                }
                stop();
            }
        });
        if (null != mSwPlayer) {
            if (null != mSwDataSource) {
                // The data source is set again so that a start after stop or reConnect plays the
                // same session without calling setParams.
                mSwPlayer.setDataSource(mSwDataSource);
            }
            // With no stored level object, the SD index is used; setVideoLevel(int) does nothing
            // while no data source exists.
            if (null == mVideoLevel) {
                this.setVideoLevel(PlaySdkManager.VIDEO_LEVEL_SD);
            } else {
                this.setVideoLevel(mVideoLevel);
            }
            // The cached video size and change flag are zeroed so the new stream's first frames
            // are treated as a fresh size.
            Util.setVideoHeight(0);
            Util.setVideoWidth(0);
            Util.setVideoChanged(false);
            // Returns whatever the player returns; -1 means the player is gone, for example after
            // release.
            errCode = mSwPlayer.start();
        }
        return errCode;
    }

    /**
     * 暂停
     */
    public void pause() {
        // Tells the data source that timing is paused and sends request 0, which resume pairs with
        // request 3.
        if (null != mSwDataSource) {
            mSwDataSource.resetTime(false);
            mSwDataSource.aAVTransReq(0);
        }
        // The player must not have been released, because this call is not null-checked.
        mSwPlayer.pause();
    }

    /**
     * 暂停恢复音频流
     *
     * @param audioResume 是否恢复
     */
    public void audioPauseOrResume(boolean audioResume) {
        // The flag is stored even when no player exists, so the next setParams or resume applies
        // it.
        mIsAudioResume = audioResume;
        if (null != mSwPlayer) {
            mSwPlayer.audioPauseResume(audioResume);
        }
    }

    /**
     * 重新播放
     */
    public void resume() {
        if (null != mSwDataSource) {
            mSwDataSource.resetTime(true);
            mSwDataSource.aAVTransReq(3);
        }
        // Like pause, this needs a player that has not been released, and it restores the audio
        // state saved by audioPauseOrResume.
        mSwPlayer.resume();
        mSwPlayer.audioPauseResume(mIsAudioResume);
    }

    /**
     * 结束播放
     */
    public void stop() {
        // The static decode callback is cleared first so a late decode error cannot call stop
        // again or reach a listener.
        MediaCodecRenderer.setDecodeCallBack(null);
        if (null != mSwPlayer) {
            mSwPlayer.stop();
        }
        // Only this manager's listener reference is cleared. After reConnect it stays null, so
        // decode errors then stop playback without a notification from here.
        this.mSWDataSourceListener = null;
    }

    /**
     * 资源销毁（彻底销毁播放器）
     */
    public void release() {
        // There is no null check, so release must be called only once. Afterwards start returns -1
        // and pause and resume cannot be used.
        mSwPlayer.release();
        mVideoLevel = null;
        mVideoLevels = null;
        mMCISdkView = null;
        mSwPlayer = null;
        mSwDataSource = null;
    }

    /**
     * 切换档位
     *
     * @param index 档位，见 VIDEO_LEVEL_* 常量，小于 0 时忽略
     */
    public void setVideoLevel(final int index) {
        // Negative values and calls made before setParams are ignored, and the index is not
        // cached, unlike the VideoLevel overload.
        if (null != mSwDataSource && index >= 0) {
            mSwDataSource.setVideoLevel(index);
        }
    }

    /**
     * 设置手动码率
     *
     * @param level
     */
    public void setVideoLevel(SWPlayInfo.VideoLevel level) {
        if (null != level) {
            // Stored even before setParams so that start applies it once a data source exists.
            mVideoLevel = level;
            if (null != mSwDataSource) {
                mSwDataSource.setVideoLevel(level.resolutionLevel, level.width, level.height,
                        level.videoQuality, level.bitrate, level.maxfps);
            }
        }
    }

    /**
     * 动态更改码率列表
     *
     * @param levels
     */
    public void setVideoLevels(SWPlayInfo.VideoLevel[] levels) {
        // Stored as given, including null. It is forwarded only when non-empty and a data source
        // exists, and setParams reuses it only when it has more than two entries.
        mVideoLevels = levels;
        if (null != mSwDataSource && null != levels && levels.length > 0) {
            mSwDataSource.setVideoLevels(levels);
        }
    }

    /**
     * 获取当前正在使用的因视频等级
     *
     * @return
     */
    public int getVideoLevel() {
        if (mSwDataSource != null) {
            return mSwDataSource.getVideoLevel();
        }
        // -2 means no session exists yet, keeping it apart from level values the data source
        // returns.
        return -2;
    }

    /**
     * 设置无操作时间
     */
    public void setNoOpsTimeOut(long time_no_ops, long time_no_ops_to_bg) {
        // Ignored before setParams and not cached, so it must be called after a session is set up.
        if (null != mSwDataSource) {
            mSwDataSource.setNoOpsTimeOut(time_no_ops, time_no_ops_to_bg);
        }
    }

    /**
     * 发送按键
     *
     * @param actionType
     * @param keyCode
     */
    public void sendKeyEvent(int actionType, int keyCode) {
        MCILog.d(8, "sendKeyEvent action : " + actionType + ", keyCode: " + keyCode);
        if (mSwDataSource != null) {

            // actionType -1 means a full key press. Home, back and menu use their own requests,
            // and any other key is sent with action 3.
            if (actionType == -1) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_HOME:
                        mSwDataSource.requestHome();
                        break;
                    case KeyEvent.KEYCODE_BACK:
                        mSwDataSource.requestBack();
                        break;
                    case KeyEvent.KEYCODE_MENU:
                        mSwDataSource.requestMenu();
                        break;
                    default:
                        mSwDataSource.sendKeyEvent(3, keyCode);
                        break;
                }
            } else if (actionType == 0) {
                // in
                mSwDataSource.sendKeyEvent(1, keyCode);
            } else if (actionType == 1) {
                // out
                mSwDataSource.sendKeyEvent(2, keyCode);
            } else {
                // Any other action is passed on unchanged, so an action of 2 arrives as the same
                // code that a release of 1 maps to.
                mSwDataSource.sendKeyEvent(actionType, keyCode);
            }
        }
    }

    /**
     * 发送传感器数据
     *
     * @param sensorType
     * @param data
     * @return
     */
    public int sendSensorData(int sensorType, float[] data) {
        // -2 is returned when no session exists or the sensor type has no case below.
        int errCode = -2;
        float x = 0, y = 0, z = 0;
        // data must be non-null. Up to the first three values fill x, y and z, and missing ones
        // stay 0; for example, {1.5f} gives x=1.5, y=0, z=0, and further values are ignored.
        int length = data.length;
        for (int i = 0; i < length; i++) {
            switch (i){
                case 0:
                    x = data[i];
                    break;
                case 1:
                    y = data[i];
                    break;
                case 2:
                    z = data[i];
                    break;
            }
            if (i == 2) {
                break;
            }
        }
        MCILog.d(11, "sendSensorData type = " + sensorType + ", x: " + x + ", y: " + y + ", z: " + z);
        if (mSwDataSource != null) {
            switch (sensorType) {
                case PlaySdkManager.SENSOR_TYPE_GRAVITY:
                    errCode = mSwDataSource.sendInputGravity(x, y, z);
                    break;
                case PlaySdkManager.SENSOR_TYPE_ACCELEROMETER:
                    errCode = mSwDataSource.sendInputAccelerometer(x, y, z);
                    break;
                case PlaySdkManager.SENSOR_TYPE_ALTIMETER:
                    // The altimeter sends only x and y; z is dropped.
                    errCode = mSwDataSource.sendInputAltimeter(x, y);
                    break;
                case PlaySdkManager.SENSOR_TYPE_GYRO:
                    errCode = mSwDataSource.sendInputGyro(x, y, z);
                    break;
                case PlaySdkManager.SENSOR_TYPE_MAGNETOMETER:
                    errCode = mSwDataSource.sendInputMagnetometer(x, y, z);
                    break;
            }
        }
        return errCode;
    }

    /**
     * 设置LBS数据
     *
     * @param longitude          经度
     * @param latitude           纬度
     * @param altitude           海拔
     * @param floor              楼层
     * @param horizontalAccuracy 水平精度
     * @param verticalAccuracy   垂直方向精度
     * @param speed              速度
     * @param direction          方向
     * @param timestamp          时间戳
     * @return
     */
    public int sendLocationData(float longitude,
                                float latitude,
                                float altitude,
                                float floor,
                                float horizontalAccuracy,
                                float verticalAccuracy,
                                float speed,
                                float direction, String timestamp) {
        MCILog.d(11, "sendLocationData longitude: " + longitude + ", latitude: " + latitude +
                ", altitude: " + altitude + ", floor: " + floor + ", horizontalAccuracy: " + horizontalAccuracy +
                ", verticalAccuracy: " + verticalAccuracy + ", speed: " + speed + ", direction: " + direction + ", timestamp: " + timestamp);
        if (mSwDataSource != null) {
            // All location fields are passed on as given; -2 is returned only when no session
            // exists.
            return mSwDataSource.sendInputLocation(longitude, latitude, altitude, floor,
                    horizontalAccuracy, verticalAccuracy, speed, direction, timestamp);
        }
        return -2;
    }

    public int sendAVData(int type, int avType, byte[] data) {
        int errCode = -2;
        // data must be non-null because its length is logged. The first argument picks the stream
        // and the second is the frame type from the AUDIO_ENCODEC constants.
        MCILog.d(12, "sendAVData avType: " + type + ", frameType: " + avType + ", len: " + data.length);
        if (mSwDataSource != null) {
            switch (type) {
                case SENSOR_TYPE_FRONT_VIDEO:
                case SENSOR_TYPE_BACK_VIDEO:{
                        errCode = mSwDataSource.sendVideo(avType, data);
                    }
                    break;

                case SENSOR_TYPE_AUDIO:
                    errCode = mSwDataSource.sendAudio(avType, data);
                    break;
                // Unknown stream types are left at -2, the same code used when no session exists.
                default:
                    break;
            }
        }
        return errCode;
    }

    public void setExtraData(int type, String info) {
        // Null or empty info is dropped without sending.
        if (mSwDataSource != null && !TextUtils.isEmpty(info)) {
            mSwDataSource.setExtraData(type, info);
        }
    }

    public int sendTransparentMsgReq(int msgType, String message, String peerIp) {
        // Both overloads return -2 when no session exists, and otherwise return the data source's
        // result.
        int ret = -2;
        if (mSwDataSource != null) {
            ret = mSwDataSource.sendTransparentMsgReq(msgType, message, peerIp);
        }
        return ret;
    }

    public int sendTransparentMsgReq(int msgType, byte[] message, String peerIp) {
        int ret = -2;
        if (mSwDataSource != null) {
            ret = mSwDataSource.sendTransparentMsgReq(msgType, message, peerIp);
        }
        return ret;
    }

    public int sendJoystickInput(int index, int buttonEvent,
                                 int buttonData,
                                 int leftX,
                                 int leftY,
                                 int rightX,
                                 int rightY) {
        MCILog.d(8, "sendJoystickInput index: " + index + ", pressed : " + buttonEvent +
                ", buttons : " + buttonData + ", lx : " + leftX + ", ly : " + leftY + ", rx : " + rightX + ", ry : " + rightY);
        if (mSwDataSource != null) {
            // Two zeros are sent between the button data and the stick axes; this method exposes
            // no value for them.
            return mSwDataSource.sendInputGameController(index, buttonEvent, buttonData, 0, 0, leftX, leftY, rightX, rightY);
        }
        return -2;
    }

    /**
     * 竖屏设置
     *
     * @param screenDirection
     */
    public void setForcePortrait(Boolean screenDirection) {
        // Stored in Util rather than on this instance.
        Util.setForcePortrait(screenDirection);
    }

    /**
     * 获取当前实例对应的需要控制的padCode
     *
     * @return
     */
    public String getPadCode() {
        return mPadCode;
    }

    /**
     * Must stay equal to the version string that init passes to HandleUploadLog.
     */
    public String getVersion() {
        return "3.0.16";
    }

    /**
     * 设置业务类型
     *
     * @param type
     */
    public void setBusinessType(int type) {
        // Cached for the next setParams and forwarded at once if a session already exists.
        mBusinessType = type;
        if (null != mSwDataSource) {
            mSwDataSource.setBusinessType(type);
        }
    }

    /**
     * 设置是否使用客户端自动控制视频质量
     *
     * @param status
     */
    public void setAutoControlVideoQuality(int status) {
        // Handled the same way as business type: cached, and also forwarded when a data source
        // exists.
        mAutoControlVideoQuality = status;
        if (null != mSwDataSource) {
            mSwDataSource.setAutoControlVideoQuality(status);
        }
    }

    /**
     * 滑轮事件
     * @param event
     */
    public void sendRoller(MotionEvent event) {
        // The event goes through the display's normal touch handling. It is dropped until
        // setParams has stored a view.
        if (null != mMCISdkView && null != event) {
            mMCISdkView.getSwDisplay().onTouchEvent(event);
        }
    }

    /**
     * 设置单次滚轮间隔，单次滚轮个数
     *
     * @param step 单次滚轮间隔
     * @param num  单次滚轮个数
     */
    public void setRollerStep(int step, int num) {
        // Both values go to Util, so they apply outside this instance's own state.
        Util.setRollerStep(step);
        Util.setRollerNum(num);
    }

    /**
     * 设置是否使用云端鼠标
     * @param useCloudMouse
     */
    public void setUseCloudMouse(boolean useCloudMouse) {
        // Stored in Util, like the other mouse and roller settings.
        Util.setUseMouse(useCloudMouse);
    }

    /**
     * 设置鼠标移动距离
     *
     * @param time
     */
    public void setAdjustCloudMouse(int time) {
        Util.setAdjustMouseCursorTime(time);
    }

    public void copyToRemote(byte[] data) {
        // Ignored until setParams has built a data source; the same applies to sendInputString.
        if (null != mSwDataSource) {
            mSwDataSource.copyToRemote(data);
        }
    }

    public void sendInputString(byte[] data) {
        if (null != mSwDataSource) {
            mSwDataSource.sendInputString(data);
        }
    }

    /**
     * 断开后等待片刻重新开始播放
     */
    public void reConnect() {
        // stop clears the listener and the decode callback, and start installs a fresh callback
        // and reuses the existing data source; the sleep blocks the calling thread for the whole
        // pause.
        this.stop();
        try {
            Thread.sleep(RECONNECT_SLEEP_TIME);
        } catch (InterruptedException e) {
            // An interrupt only cuts the pause short, and start still runs.
            e.printStackTrace();
        }
        this.start();
    }

    public void setAdjustMouseHover(int hover) {
        // These setters write straight to Util and need no session.
        Util.setAdjustMouseHover(hover);
    }

    public void setNoVideoDataTimeout(long time_no_video_data) {
        Util.setNoVideoDataTimeout(time_no_video_data);
    }

    public void setIgnoreTouchResolution(boolean ignore) {
        Util.setIgnoreTouchResolution(ignore);
    }

    public void setDefaultRotation(int defaultRotation) {
        Util.setVideoScreenRotation(defaultRotation);
    }

}
