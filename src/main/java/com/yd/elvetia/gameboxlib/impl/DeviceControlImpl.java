/*
 * Runs one streamed game session on a remote device. startGame stores the caller's options and
 * initialises the play SDK, whose success callback posts MSG_INIT to a main-thread handler. doInit
 * then attaches the SDK view, configures the PlaySdkManager and posts MSG_START_DEVICE, which
 * applies the deferred settings, starts streaming and schedules an automatic stop. stopGame stops
 * the SDK and posts MSG_RELEASE so that doRelease tears the session down on the main thread. The
 * inner listener turns SDK events into caller callbacks, and onQueueQueryResult relays queue
 * status to registered callbacks, adopting the device once the queue assigns one.
 */
package com.yd.elvetia.gameboxlib.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.baidu.operationsdk.commonlib.OperationAction;
import com.nortetec.play.MCISdkView;
import com.nortetec.play.PlayInitListener;
import com.nortetec.play.PlaySdkManager;
import com.nortetec.play.SWDataSourceListener;
import com.nortetec.play.SWPlayInfo;
import com.nortetec.play.SWPlayer;
import com.nortetec.play.Util;
import com.nortetec.play.log.MCILog;
import com.yd.elvetia.gameboxlib.APICallback;
import com.yd.elvetia.gameboxlib.APIConstants;
import com.yd.elvetia.gameboxlib.DeviceControl;
import com.yd.elvetia.gameboxlib.DeviceStateListener;
import com.yd.elvetia.gameboxlib.GameBoxManager;
import com.yd.elvetia.gameboxlib.GamePadKey;
import com.yd.elvetia.gameboxlib.QueueRankInfo;
import com.yd.elvetia.gameboxlib.impl.model.DeviceInfo;
import com.yd.elvetia.gameboxlib.impl.model.DeviceToken;
import com.yd.elvetia.gameboxlib.impl.model.GameInfoInner;
import com.yd.elvetia.gameboxlib.impl.model.GameQualityInfo;
import com.yd.elvetia.gameboxlib.impl.model.QueueRankInfoInner;
import com.yd.elvetia.gameboxlib.impl.net.ServerUrl;
import com.yd.elvetia.gameboxlib.impl.queue.QueueManager;
import com.yd.elvetia.gameboxlib.impl.threadpool.DxOptThreadPool;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import elvetia.gamebox.ActionMessageCodec;
import elvetia.gamebox.DelayTracer;
import elvetia.gamebox.ElapsedTimer;
import elvetia.gamebox.EventReporter;
import elvetia.gamebox.GameLog;
import elvetia.gamebox.MainThreadRunner;
import elvetia.gamebox.NetworkUtils;
import elvetia.gamebox.SdkSettings;

/**
 * 说明: 设备实现
 */

public class DeviceControlImpl extends DeviceControl {
    private static final String TAG = "DeviceControl";

    /**
     * Log tag used only by switchQuality, keeping quality-switch logs apart from the general TAG
     * output.
     */
    private static final String CONTAG = "VideoConfig";
    /**
     * Default library-check address handed to PlaySdkManager.init; the system property named below
     * takes precedence when it is set.
     */
    private static final String CHECK_LIB_URL = "https://libcheck.example";
    /**
     * Set, this system property replaces CHECK_LIB_URL, for example http://127.0.0.1:8080.
     */
    public static final String CHECK_LIB_URL_PROPERTY = "gamebox.libcheck.url";

    /**
     *  数据服务action
     */
    private static final String TRANSFER_DATA_SERVICE = "com.baidu.cloud.service";

    /**
     * Transparent-message types compared in onTransparentMsg: the success type carries a payload
     * to decode, and the failed type reports an error code in subType.
     */
    private static final int TRANSPARENT_MSG_SUCCESS = 231;
    private static final int TRANSPARENT_MSG_FAILED = 232;

    private static final int PRESSURE_DATA_LENGTH = 3;
    /**
     * 位置数据长度
     */
    private static final int LOCATION_DATA_LENGTH = 8;
    /**
     * 申请设备后的操作消息
     */
    private static final int MSG_INIT =  1;
    /**
     * Posted by doInit after the manager is configured; its handler applies deferred settings and
     * calls start.
     */
    private static final int MSG_START_DEVICE = 2;

    /**
     * Posted by stopGame; msg.obj carries the optional parameter map that doRelease passes on to
     * releaseDevice.
     */
    private static final int MSG_RELEASE =  3;
    /**
     * Sent once a second by the countdown TimerTask so that notifyTimeCountDown runs on the main
     * thread.
     */
    private static final int MSG_REMIND_TIME = 4;


    /**
     * Created in initManager and set to null in doRelease; methods that use it without a null
     * check must be called only between those two points.
     */
    private PlaySdkManager mPlaySdkManager;
    /**
     * Created at most once per instance and added to the container in doInit; doRelease removes it
     * from mContentGroup.
     */
    private MCISdkView mciSdkView;

    private Activity mActivity;
    private ViewGroup mContentGroup;
    /**
     * Resource id looked up in mActivity by doInit to find the container for the SDK view.
     */
    private int mContainerId;

    /**
     * Set by the first onGamePlayingSuccess; onConnected reads it so that a later connection is
     * reported as a reconnect with code 1002.
     */
    private boolean isPlaySuccessed = false;

    private PlayListener mPlayListener;

    private DeviceStateListener mStateListener;

    private TimeCountDownListener mTimeCountDownListener;
    private int mTimeCountDownThreshold = 0;//限时倒数回调剩余时间, 意味着小于等于该值才回调

    /**
     * Construction time in milliseconds; it is the base for both the auto-stop deadline and the
     * countdown's remaining time.
     */
    private long mDeviceStartTime;
    private GameInfoInner mGameInfo;
    /**
     * Start callback from startGame; it receives SDK init failure, play success, disconnect codes
     * and the release result, and doRelease clears it.
     */
    private APICallback<String> mCallBack;
    private DataTransferListener mDataTransferListener;
    /**
     * Created in doInit and shared by the auto-stop task and the once-a-second countdown task;
     * cancelling it, either from the auto-stop task or in doRelease, ends both.
     */
    private Timer mTimer;
    /**
     * Atomic, so isReleased() can read the flag from any thread while doRelease sets it on the
     * main thread.
     */
    private AtomicBoolean isReleased = new AtomicBoolean(false);

    private RedFingerSDKListener mRedFingerSDKListener;
    private Context mAppContext;

    /**
     * Used by doRelease to release the device and by mockDeviceInfo.
     */
    private DeviceManager mDeviceManager;

    /**
     * Set in initSDK; onRenderedFirstFrame subtracts it to report the time from SDK init to first
     * frame.
     */
    private volatile long mStartLaunchTime;

    /**
     * Guarded by synchronizing on the list itself; entries are unique by identity and are cleared
     * whenever the queue reaches a final status.
     */
    private final List<APICallback<QueueRankInfo>> mQueueQueryCallback = new ArrayList<>();
    /**
     * While true, startGame answers -1008 and doRelease returns at once; it becomes false when the
     * queue hands over a device.
     */
    private volatile boolean watingQueue = false;  //是否排队中
    private volatile boolean isNewPass = true;   //是否新契约
    /**
     * Replaced by the queue's device in onQueueQueryResult, so a session that started in the queue
     * uses the device it was later given.
     */
    protected DeviceInfo mDeviceInfo;     //设备信息
    private  DeviceToken mDeviceToken;
    /**
     * Created in doInit and started on play success; it collects rtt samples from onPlayInfo and
     * is stopped and reported in doRelease.
     */
    private DelayTracer mGameDelayTracer;

    private DeviceControl.SensorSamplerListener mSensorSamplerListener; //传感器监听

    /**
     * Created on each startGame; stopGame reports its elapsed time, and it also appears in the
     * play-success debug log.
     */
    private ElapsedTimer mStartDuration;
    /**
     * Starts at 0, and its setter takes an int, so MSG_START_DEVICE always calls
     * setAutoControlVideoQuality.
     */
    private Integer mControl=0;

    //无操作超时时间,前台生效
    private long mForegroundTimeout;
    //无操作超时时间,后台生效
    private long mBackgroundTimeout;

    /**
     * null means not set: initManager passes this flag, mUseCloudMouse and mTimes to the SDK only
     * when they are non-null.
     */
    private Boolean mIsForcePortrait;

    private Boolean mUseCloudMouse;

    /**
     * Gates verbose logging, the log file path chosen in initSDK and the extra MCILog switch types
     * at start.
     */
    private Boolean mOpenLog = false;

    private Integer mTimes;

    /**
     * Passed to the SDK as extra data of type 2 at start, and only when it is non-empty.
     */
    private String mLaunchData;

    /**
     * This class never reassigns it, so initManager always picks the game's demo package name
     * rather than getPkgName.
     */
    private DeviceInfo.DeviceType mDeviceType = DeviceInfo.DeviceType.GAME;
    //用户选择的品质列表
    private List<GameQualityInfo> mGameQualityInfoList;

    //设置的品质
    private GameQualityInfo mGameQualityInfo;

    private String mKuid;

    /**
     * Taken from defaultGameLevel; values of -1 or below skip setDefaultRotation at start.
     */
    private int mRotation;

    /**
     * true passes the activity to the PlaySdkManager constructor, and false passes null.
     */
    private boolean mSdkOrientation;

    /**
     * Field order matters: mGameInfo and mDeviceInfo are assigned before createDeviceToken, which
     * reads the gid from the first and, for an empty token, builds the token JSON from the second.
     */
    public DeviceControlImpl(Context context, GameInfoInner gameInfo,
                             DeviceInfo deviceInfo, String token, boolean isNewPass, boolean watingQueue,
                             DeviceStateListener stateListener) {
        mAppContext = context;
        mDeviceInfo = deviceInfo;
        mDeviceStartTime = System.currentTimeMillis();
        mGameInfo = gameInfo;
        mDeviceManager = new DeviceManager(mAppContext);
        createDeviceToken(token);
        this.watingQueue = watingQueue;
        this.isNewPass = isNewPass;
        mStateListener = stateListener;
    }

    public DeviceControlImpl(Context context, DeviceInfo deviceInfo, boolean isNewPass) {
        // Builds a session with an empty GameInfoInner, no token (so the token comes from
        // deviceInfo.buildJson), no queue and no state listener.
        this(context, new GameInfoInner(), deviceInfo, null, isNewPass, false, null);
    }

    /**
     * Runs on the main thread from MSG_INIT. The manager is built and the start is posted only if
     * the activity is alive and the container id resolves; otherwise nothing starts, although the
     * timer is still created.
     */
    private void doInit() {
        mGameDelayTracer = new DelayTracer();
        mRedFingerSDKListener = new RedFingerSDKListener();
        //初始化sdk view
        if (mActivity != null && !mActivity.isFinishing()) {
            // The container is kept in mContentGroup as well, so that doRelease can remove the SDK
            // view from the same parent.
            ViewGroup contentView = mContentGroup = mActivity.findViewById(mContainerId);
            if (contentView != null) {
                if (mciSdkView == null) {
                    mciSdkView = new MCISdkView(mActivity);
                    contentView.addView(mciSdkView);
                }

                initManager();
                // The start is not called directly; it is routed through the UI task pool and then
                // reaches the handler as MSG_START_DEVICE.
                DxOptThreadPool.getInstance().addUiTask(new Runnable() {
                    @Override
                    public void run() {
                        mHandler.sendEmptyMessage(MSG_START_DEVICE);
                    }
                });
            }
        }

        // Assigned before MSG_START_DEVICE is handled, because that message is processed on the
        // same main looper only after this doInit call returns, and its handler schedules on
        // mTimer.
        mTimer = new Timer();
    }

    /**
     * Quality precedence is an explicit level from setVideoLevel, then the list from
     * setVideoLevels, then the device's own list. For example, a three-entry list becomes a
     * three-element VideoLevel array passed to setVideoLevels.
     */
    private void initManager() {
        if(mSdkOrientation){
            mPlaySdkManager = new PlaySdkManager(mActivity,false);
        }else{
            mPlaySdkManager = new PlaySdkManager(null,false);
        }
        if(mIsForcePortrait != null){
            mPlaySdkManager.setForcePortrait(mIsForcePortrait);
        }
        if(mUseCloudMouse != null){
            mPlaySdkManager.setUseCloudMouse(mUseCloudMouse);
        }
        if(mTimes != null){
            mPlaySdkManager.setAdjustCloudMouse(mTimes);
        }

        JSONObject jObject = new JSONObject();
        try {
            // GAME sessions stream the demo package; any other type uses the real package name.
            String pkgName = mDeviceType == DeviceInfo.DeviceType.GAME?mGameInfo.getDemoPkgName():mGameInfo.getPkgName();
            jObject.put("padCode", mDeviceInfo.getDeviceId());
            jObject.put("resultCode", 0);
            // The device token must be a JSON object; if parsing fails, the catch below skips
            // setParams and the manager has no connection parameters.
            jObject.put("resultInfo", new JSONObject(mDeviceInfo.getToken()));
            if(mGameQualityInfo!=null){//如果设置了品质就设置品质 外部设置的品质要直接使用
                mPlaySdkManager.setVideoLevel(mGameQualityInfo.game2SWPlayer());
            }else {
                //优先使用用户在界面选择的列表
                if(mGameQualityInfoList!=null){
                    // Overwrites the list stored on mDeviceInfo, so the user's choice replaces the
                    // device's list for this and later reads.
                    mDeviceInfo.setGameQualityInfos(mGameQualityInfoList);
                }
                if(mDeviceInfo.getGameQualityInfos()!=null && mDeviceInfo.getGameQualityInfos().size()>0){
                    SWPlayInfo.VideoLevel[] videoLevels = new SWPlayInfo.VideoLevel[mDeviceInfo.getGameQualityInfos().size()];
                    for(int i = 0 ; i < mDeviceInfo.getGameQualityInfos().size() ; i++){
                        videoLevels[i] = mDeviceInfo.getGameQualityInfos().get(i).game2SWPlayer();
                    }
                    mPlaySdkManager.setVideoLevels(videoLevels);
                }
            }

            // Hands over the connection JSON, the package, the view and the listener; SDK events
            // from then on arrive in RedFingerSDKListener.
            mPlaySdkManager.setParams(jObject.toString(), pkgName, 1, 0,  mciSdkView, mRedFingerSDKListener);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * The init result arrives asynchronously in the listener: code 0 posts MSG_INIT, and any other
     * code reports "SDK init failed" with -1006 to mCallBack.
     */
    private void initSDK() {
        if(mOpenLog){
            GameLog.info(TAG, "initSDK() ");
            // When logging is on, the log path is set here before getLogFilePath below reads it
            // back, so the SDK receives this path.
            String path = Environment.getExternalStorageDirectory().getPath()+"/"+"Redfinger/Log";
            GameBoxManager.getInstance(mAppContext).setLogFilePath(path);
        }
        mStartLaunchTime = System.currentTimeMillis();
        String logFilePath = GameBoxManager.getInstance(mAppContext).getLogFilePath();
        String soFilePath = GameBoxManager.getInstance(mAppContext).getSoFilePath();
        PlayInitListener listener = new PlayInitListener() {
            @Override
            public void initCallBack(int code, String msg) {
                if (code == 0) {
                    mHandler.sendEmptyMessage(MSG_INIT);
                }else {
                    mCallBack.onAPICallback("SDK init failed", -1006);
                }
            }
        };
        // The cast needs mAppContext to be an Application instance; an empty log path is passed as
        // null.
        PlaySdkManager.init((Application)mAppContext,soFilePath,1,mOpenLog,listener,System.getProperty(CHECK_LIB_URL_PROPERTY, CHECK_LIB_URL),
                ServerUrl.DISTRIBUTE_CHANNEL,ServerUrl.SUB_CHANNEL, SdkSettings.getFlag(),
                TextUtils.isEmpty(logFilePath) ? null : logFilePath);
    }

    /**
     * Bound to the main looper, so init, start, release and countdown ticks all run on the main
     * thread in posting order.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MSG_INIT:
                    doInit();
                    break;
                case MSG_START_DEVICE:
                    if (!TextUtils.isEmpty(mLaunchData)) {
                        mPlaySdkManager.setExtraData(2, mLaunchData);
                    }
                    // Both timeouts must be positive; for example, (30000, 0) leaves the SDK's
                    // defaults in place.
                    if (mForegroundTimeout > 0 && mBackgroundTimeout > 0) {
                        mPlaySdkManager.setNoOpsTimeOut(mForegroundTimeout, mBackgroundTimeout);
                    }
                    if(mOpenLog){
                        MCILog.addLogSwitchTypes("14");
                        MCILog.addLogSwitchTypes("20");
                    }
                    if(mControl!=null){
                        mPlaySdkManager.setAutoControlVideoQuality(mControl);
                    }

                    if(mRotation>-1){
                        mPlaySdkManager.setDefaultRotation(mRotation);//设置清晰默认还是快速默认
                    }

                    mPlaySdkManager.setBusinessType(2);
                    mPlaySdkManager.start();

                    // Scheduled once the SDK has started, so a stop that is already due is not
                    // undone by the start.
                    // The cut-off is measured from construction time, not from startGame. Example: 600 s
                    // remaining and construction at T gives a stop at T + 600000 ms. If that moment has
                    // already passed, java.util.Timer runs the task immediately.
                    long endTime = mDeviceStartTime + mGameInfo.getRemainingTime() * 1000;
                    // The task runs on the Timer's own thread; cancelling the timer afterwards
                    // also ends any countdown task scheduled on it.
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            //停止游戏(释放资源)
                            mPlaySdkManager.stop();
                            mTimer.cancel();
                        }
                    }, new Date(endTime));

                    break;
                case MSG_RELEASE:
                    // A null obj comes from the no-argument stopGame; otherwise the map given to
                    // stopGame(map) is passed through.
                    if (msg.obj == null) {
                        doRelease(null);
                    }else {
                        doRelease((HashMap<String, Object>) msg.obj);
                    }
                    break;
                case MSG_REMIND_TIME:
                    notifyTimeCountDown();
                    break;
            }
        }
    };

    /**
     * Does nothing while queued, leaving isReleased false. Otherwise it releases the SDK, releases
     * the device with the given params, drops the listeners, marks the session released, detaches
     * the view, cancels the timer, reports delays and finally reports 1011.
     */
    private void doRelease(HashMap<String, Object> params) {
        if(mOpenLog){
            GameLog.info(TAG, "DeviceControl doRelease");
        }
        //排队中不释放
        if (watingQueue) {
            return;
        }
        mActivity = null;

        if (mPlaySdkManager != null) {
            mPlaySdkManager.release();
            mPlaySdkManager = null;
        }

        if (mDeviceManager != null) {
            if (mDeviceInfo != null) {
                // The device is released only when device info exists; params go through
                // unchanged, and may be null.
                mDeviceManager.releaseDevice(isNewPass, mDeviceInfo, mGameInfo, params,null);
            }
        }

        mDataTransferListener = null;
        mTimeCountDownListener = null;
        if (mRedFingerSDKListener != null) {
            mRedFingerSDKListener = null;
        }

        isReleased.set(true);

        if (mciSdkView != null) {
            if (mContentGroup != null) {
                mContentGroup.removeView(mciSdkView);
            }
        }

        if(mTimer != null){
            mTimer.cancel();
        }
        if(mGameDelayTracer != null){
            mGameDelayTracer.stop();
            List<android.util.Pair<Long, Integer>> delays = mGameDelayTracer.getDelays();
            // Delays are reported only if at least one rtt sample was recorded while the tracer
            // was running.
            if (!delays.isEmpty()) {
                EventReporter.reportDelays(mAppContext, "grdl",
                        mGameInfo != null ? mGameInfo.getPkgName() : null,
                        delays, 600);
            }
        }
        if(mOpenLog){
            GameLog.info("DeviceControl","stop doRelease");
        }
        if (mCallBack != null) {
            mCallBack.onAPICallback("Release Success", 1011);
            // Cleared after reporting, so a second release does not call the callback again.
            mCallBack = null;
        }

    }

    /**
     * Schedules only if doInit has already created mTimer, so countdown ticks need the listener to
     * be set after initialisation. Each call adds another repeating task that fires immediately
     * and then every 1000 ms.
     */
    private void scheduleCountDownTimer() {
       if (mTimer != null) {
            //使用定时器，每秒执行一次
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    //通知主线程
                    mHandler.sendEmptyMessage(MSG_REMIND_TIME);
                }
            }, 0, 1 * 1000);
        }
    }

    /**
     * Remaining time is the remaining seconds times 1000 minus the time since construction. With
     * 600 s remaining and 590 s elapsed, that is 10000 ms. The threshold is compared with this
     * millisecond value: a threshold of 60000 reports 10, and a threshold of 0 or below reports
     * every tick.
     */
    private void notifyTimeCountDown() {
        if (mTimeCountDownListener == null && mTimeCountDownThreshold <= 0) {
            return;
        }
        //为了精度，使用所剩总时间减已申请的时间为剩余时间
        long remainMilliSeconds = mGameInfo.getRemainingTime() * 1000 - (System.currentTimeMillis() - mDeviceStartTime);
        //剩余时间大于阈值时不提醒
        if (remainMilliSeconds > mTimeCountDownThreshold && mTimeCountDownThreshold > 0) {
            return;
        }

        if (mTimeCountDownListener != null) {
            // Integer division truncates toward zero, and after the deadline the value is
            // negative; for example, -1500 ms reports -1.
            mTimeCountDownListener.countDown((int)(remainMilliSeconds/1000));
        }
    }

    /**
     * The gid comes from the game info when present. An empty or null token falls back to the
     * device's JSON, which is how the token is rebuilt after the queue supplies a device.
     */
    private void createDeviceToken(String tokenStr) {
        mDeviceToken = new DeviceToken();

        if (mGameInfo != null) {
            mDeviceToken.setGid(mGameInfo.getGid());
        }

        if (TextUtils.isEmpty(tokenStr)) {
            mDeviceToken.setToken(mDeviceInfo.buildJson());
        } else {
            mDeviceToken.setToken(tokenStr);
        }
    }

    /**
     * Callbacks run while the list lock is held; null entries are removed instead of called.
     */
    private void notifyQueueQueryCallback(QueueRankInfo rankInfo, int queueCode) {
        if(mOpenLog){
            GameLog.info(TAG, "notifyQueueQueryCallback rankInfo: " + rankInfo + ", QueueOperateType: " + queueCode);
        }
        synchronized (mQueueQueryCallback) {
            for (int index = 0; index < mQueueQueryCallback.size(); index++) {
                APICallback<QueueRankInfo> callback = mQueueQueryCallback.get(index);
                if (callback != null) {
                    callback.onAPICallback(rankInfo, queueCode);
                } else {
                    mQueueQueryCallback.remove(mQueueQueryCallback.get(index));
                }
            }
        }
    }

    @Override
    public void startGame(@NonNull Activity activity, @IdRes int containerId, @NonNull APICallback<String> callback) {
        // Delegates with null launch data; the next overload then supplies level 0 and landscape
        // true.
        startGame(null,activity,containerId,callback);
    }

    @Override
    public void startGame(@NonNull Activity activity, int containerId, int defaultGameLevel, @NonNull APICallback<String> callback) {
        startGame(null,activity,containerId,defaultGameLevel,true,callback);
    }

    @Override
    public void startGame(String data, @NonNull Activity activity, int containerId, @NonNull APICallback<String> callback) {
        startGame(data,activity,containerId,0,true,callback);
    }

    @Override
    public void startGame(String data, @NonNull Activity activity, int containerId, int defaultGameLevel, boolean isLand, @NonNull APICallback<String> callback) {
        if (watingQueue) {
            callback.onAPICallback("waiting device queue", -1008);
            return;
        }
        mRotation = defaultGameLevel;
        mLaunchData = data;
        mSdkOrientation = isLand;
        mActivity = activity;
        mContainerId = containerId;
        mCallBack = callback;
        GameLog.debugFormat(TAG, "startAcquirePhone() mAcquireDeviceRequested = %b", true);
        mStartDuration = new ElapsedTimer();
        initSDK();
    }

    @Override
    public void resume() {
        // Has no effect before initManager or after doRelease, when the manager is null.
        if (mPlaySdkManager != null) {
            mPlaySdkManager.resume();
        }
    }

    @Override
    public void pause() {
        if (mPlaySdkManager != null) {
            mPlaySdkManager.pause();
        }
    }

    @Override
    public void setVideoLevels(List<GameQualityInfo> list) {
        mGameQualityInfoList = list;
    }

    @Override
    public void setVideoLevel(GameQualityInfo quality) {
        if(quality==null){
            return;
        }
        mGameQualityInfo = quality;
        if (mPlaySdkManager != null) {
            mPlaySdkManager.setVideoLevel(quality.game2SWPlayer());
        }
    }
    @Override
    public void sendKeyEvent(int action, int keyCode) {
        // Requires a live manager, that is, a call between initManager and doRelease.
        mPlaySdkManager.sendKeyEvent(action,keyCode);
    }

    @Override
    public void sendKeyEvent(int keyCode) {
        // Sends a full press as a down event followed by an up event.
        mPlaySdkManager.sendKeyEvent(MotionEvent.ACTION_DOWN, keyCode);
        mPlaySdkManager.sendKeyEvent(MotionEvent.ACTION_UP, keyCode);
    }


    @Override
    public void setPlayListener(PlayListener playListener) {
        mPlayListener = playListener;
    }

    @Override
    public void mockDeviceInfo() {
        if (mDeviceManager != null) {
            // An empty package name is used when there is no game info.
            String pkgName = "";
            if (mGameInfo != null) {
                pkgName = mGameInfo.getPkgName();
            }
            mDeviceManager.mockDeviceInfo(mDeviceInfo, pkgName, isNewPass);
        }
    }

    @Override
    public void stopGame() {
        stopGame(null);
    }

    @Override
    public void stopGame(HashMap<String,Object> map) {
        if(mStartDuration != null){
            EventReporter.reportTimestamp(mAppContext, "grt",mGameInfo.getPkgName(),mStartDuration.elapsedMillis());
        }
        if (mPlaySdkManager != null) {
            mPlaySdkManager.stop();
        }
        //调用release
        Message message = Message.obtain();
        message.obj = map;
        message.what = MSG_RELEASE;
        mHandler.sendMessage(message);
    }

    @Override
    public void setTimeCountDownListener(int timeThreshold,TimeCountDownListener listener) {
        mTimeCountDownListener = listener;
        mTimeCountDownThreshold = timeThreshold;
        scheduleCountDownTimer();
    }

    @Override
    public void setNoOpsTimeout(long foreground, long background) {
        mForegroundTimeout = foreground;
        mBackgroundTimeout = background;
    }

    @Override
    public void setAutoControlVideoQuality(int quality) {
        mControl = quality;
    }

    @Override
    public boolean isReleased() {
        return isReleased.get();
    }

    @Override
    public void sendMessageToDevice(Map<String, String> params) {
        // Defaults to encrypting the payload.
        sendMessageToDevice(params, true);
    }

    @Override
    public void sendMessageToDevice(Map<String, String> params, boolean needEncrypt) {
        // Encodes a CUSTOM_DATA action for the session's package and sends it as transparent
        // message type 1 to the service address derived from that package; replies come back
        // through onTransparentMsg.
        String data = ActionMessageCodec.encodeAction(mGameInfo.getPkgName(), OperationAction.CUSTOM_DATA, params, needEncrypt);
        mPlaySdkManager.sendTransparentMsgReq(1, data, ActionMessageCodec.toServiceAddress(mGameInfo.getPkgName()));
    }

    @Override
    public void sendMessageToDevice(String pkgName, Map<String, String> params) {
        sendMessageToDevice(pkgName,params, true);
    }

    @Override
    public void sendMessageToDevice(String pkgName, Map<String, String> params, boolean needEncrypt) {
        // Same as above, but addressed to the given package instead of the session's one.
        String data = ActionMessageCodec.encodeAction(pkgName, OperationAction.CUSTOM_DATA, params, needEncrypt);
        mPlaySdkManager.sendTransparentMsgReq(1, data, ActionMessageCodec.toServiceAddress(pkgName));
    }
    @Override
    public void sendMessageToDevice(OperationAction action, Map<String, String> params) {
        sendMessageToDevice(action, params, true);
    }

    @Override
    public void sendMessageToDevice(OperationAction action, Map<String, String> params, boolean needEncrypt) {
        // Lets the caller choose the action; the package is still the session's.
        String data = ActionMessageCodec.encodeAction(mGameInfo.getPkgName(), action, params, needEncrypt);
        mPlaySdkManager.sendTransparentMsgReq(1, data, ActionMessageCodec.toServiceAddress(mGameInfo.getPkgName()));
    }

    @Override
    public void sendLoginMessageToDevice(Map<String, String> params) {
        // Sends a CLOUD_LOGIN action through the three-argument encodeAction.
        String data = ActionMessageCodec.encodeAction(mGameInfo.getPkgName(), OperationAction.CLOUD_LOGIN, params);
        mPlaySdkManager.sendTransparentMsgReq(1, data, ActionMessageCodec.toServiceAddress(mGameInfo.getPkgName()));
    }

    @Override
    public void registerDataTransferListener(DataTransferListener dataTransferListener) {
        mDataTransferListener = dataTransferListener;
    }

    @Override
    public void registerQueueCallback(APICallback<QueueRankInfo> callback) {
        if (callback == null) {
            return;
        }

        synchronized (mQueueQueryCallback) {
            boolean isSame = false;
            for (APICallback<QueueRankInfo> queueCallback : mQueueQueryCallback) {
                if (queueCallback == callback) {
                    isSame = true;
                    break;
                }
            }
            if (!isSame) {
                mQueueQueryCallback.add(callback);
            }
        }
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    @Override
    public List<GameQualityInfo> getGameQualityInfos() {
        if (mDeviceInfo != null) {
            return mDeviceInfo.getServerGameQualityInfos();
        }
        return null;
    }


    @Override
    public String getDeviceId() {
        // Returns an empty string rather than null when there is no device.
        if (mDeviceInfo == null) {
            return "";
        }
        return mDeviceInfo.getDeviceId();
    }

    @Override
    protected GameInfoInner getGameInfo()  {
        return mGameInfo;
    }

    @Override
    public int getDefaultGameLevel() {
        return mDeviceInfo.getDefaultGameQualityIndex();
    }

    @Override
    public String getDeviceToken() {
        return DeviceToken.buildJson(mDeviceToken);
    }

    @Override
    public void setDeviceToken(String token) {
        if (!TextUtils.isEmpty(token)) {
            if (mDeviceInfo != null) {
                mDeviceInfo.setToken(token);
            }
        }
    }

    @Override
    public void setGameQualityList(List<GameQualityInfo> list) {
        if(list!=null && list.size()>=3) {
            mDeviceInfo.setGameQualityInfos(list);
        }
    }

    @Override
    public void setForcePortrait(boolean isForce) {
        mIsForcePortrait = isForce;
    }

    @Override
    public void registerSensorSamplerListener(SensorSamplerListener sensorSamplerListener) {
        mSensorSamplerListener = sensorSamplerListener;
    }

    @Override
    public void sendSensorInputData(int sensorType, int subSensorType, byte[] data) {
        switch (sensorType) {
            case PlaySdkManager.SENSOR_TYPE_FRONT_VIDEO:
            case PlaySdkManager.SENSOR_TYPE_BACK_VIDEO:
                mPlaySdkManager.sendAVData(PlaySdkManager.SENSOR_TYPE_BACK_VIDEO,subSensorType ,data);
                break;

            case PlaySdkManager.SENSOR_TYPE_AUDIO:
                mPlaySdkManager.sendAVData(PlaySdkManager.SENSOR_TYPE_AUDIO,subSensorType, data);
                break;
            default:
                break;
        }
    }

    @Override
    public void sendSensorInputData(int sensorType, int subSensorType, float... data) {
        switch (sensorType) {
            case PlaySdkManager.SENSOR_TYPE_LOCATION:
                if (data.length == LOCATION_DATA_LENGTH) {
                    mPlaySdkManager.sendLocationData(data[0],data[1],data[2],data[3],data[4],data[5],data[6],data[7],String.valueOf(System.currentTimeMillis()));
                }
                break;
            case PlaySdkManager.SENSOR_TYPE_ACCELEROMETER:
            case PlaySdkManager.SENSOR_TYPE_ALTIMETER:
            case PlaySdkManager.SENSOR_TYPE_GYRO:
            case PlaySdkManager.SENSOR_TYPE_MAGNETOMETER:
            case PlaySdkManager.SENSOR_TYPE_GRAVITY:
                if (data.length == 3) {
                    mPlaySdkManager.sendSensorData(subSensorType, data);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void switchQuality(@APIConstants.VideoQuality int quality) {
        GameLog.info(CONTAG, "switchQuality---"+quality);
        mPlaySdkManager.setVideoLevel(quality);
    }

    @Override
    public void setAudioSwitch(boolean iOpen) {
        mPlaySdkManager.audioPauseOrResume(iOpen);
    }

    @Override
    public void setAdjustCloudMouse(int times) {
        mTimes = times;
    }

    @Override
    public void setUseCloudMouse(boolean isUseCloudMouse) {
        mUseCloudMouse = isUseCloudMouse;
    }

    @Override
    public void openRedLog(boolean isOpen) {
        mOpenLog = isOpen;
    }

    @Override
    public void setGamePadKey(GamePadKey padKey) {
        if (padKey != null) {
            if (padKey == GamePadKey.GAMEPAD_MENU) {
                sendKeyEvent(139);
            } else if (padKey == GamePadKey.GAMEPAD_BACK) {
                sendKeyEvent(158);
            } else if (padKey == GamePadKey.GAMEPAD_HOME) {
                sendKeyEvent(172);
            } else {
                sendKeyEvent(padKey.getKey());
            }
        }
    }

    @Override
    public void onQueueQueryResult(QueueManager.QueueStatus status, QueueManager.QueueOperateType operateType) {
        if (status == QueueManager.QueueStatus.MSG_QUEUE_IS_QUEUING) {
            QueueRankInfoInner queueRankInfo = QueueManager.getInstance().getRankInfo();

            if (queueRankInfo == null) {
                return;
            }

            QueueRankInfo queueRankInfoUi = new QueueRankInfo();
            queueRankInfoUi.gameInfo = mGameInfo.createSimpleObject();
            queueRankInfoUi.queueRanking = queueRankInfo.queueRanking;
            queueRankInfoUi.queueWaitTime = queueRankInfo.queueWaitTime;

            if (operateType == QueueManager.QueueOperateType.INTERVAL_UPDATE) {
                if(mOpenLog){
                    GameLog.info(TAG, "onQueueQueryResult interval update: " + queueRankInfo);
                }
                notifyQueueQueryCallback(queueRankInfoUi, 1004);

            } else if (operateType == QueueManager.QueueOperateType.ACCELERATE_BEFORE) {
                if(mOpenLog){
                    GameLog.info(TAG, "onQueueQueryResult accelerate before: " + queueRankInfo);
                }
                notifyQueueQueryCallback(queueRankInfoUi, 1005);

            } else if (operateType == QueueManager.QueueOperateType.ACCELERATE_AFTER) {
                if(mOpenLog){
                    GameLog.info(TAG, "onQueueQueryResult accelerate after: " + queueRankInfo);
                }
                notifyQueueQueryCallback(queueRankInfoUi, 1006);
            }

        } else if (status == QueueManager.QueueStatus.MSG_QUEUE_HAS_DEVICE) {
            if(mOpenLog){
                GameLog.info(TAG, "onQueueQueryResult has device");
            }
            DeviceInfo queueDeviceInfo = QueueManager.getInstance().getDeviceInfo();

            if (queueDeviceInfo != null) {
                // Adopting the queued device ends waiting, so startGame and doRelease behave
                // normally from here on.
                mDeviceInfo = queueDeviceInfo;

                watingQueue = false;
                // An empty string makes createDeviceToken rebuild the token from the newly adopted
                // device's JSON.
                createDeviceToken("");

                notifyQueueQueryCallback(null, 1007);
            } else {
                notifyQueueQueryCallback(null, 1009);
            }
            // Cleared after notifying, so each callback receives the final result once; a new
            // queue needs callbacks registered again.
            synchronized (mQueueQueryCallback) {
                mQueueQueryCallback.clear();
            }

        } else if (status == QueueManager.QueueStatus.MSG_QUEUE_NO_QUEUE) {
            notifyQueueQueryCallback(null, 1010);
            synchronized (mQueueQueryCallback) {
                mQueueQueryCallback.clear();
            }

        } else if (status == QueueManager.QueueStatus.MSG_QUEUE_EXIT_SUCCESS) {
            notifyQueueQueryCallback(null, 1008);
            synchronized (mQueueQueryCallback) {
                mQueueQueryCallback.clear();
            }
        }
    }

    /**
     * Receives SDK events. Some handlers move to the main thread with MainThreadRunner, while
     * others call the listeners directly on whatever thread delivers the event.
     */
    private class RedFingerSDKListener extends SWDataSourceListener {

        @Override
        public void onTimeOut(final int type, final long wait_time) {
            if (mStateListener != null) {
                mStateListener.onErrorCodeCallback(DeviceStateListener.ERROR_TIME_OUT);
            }
            MainThreadRunner.runOnMain(new Runnable() {
                @Override
                public void run() {
                    if(mOpenLog){
                        GameLog.info(TAG, "NoOpsTimeOut---type" + type + "--timeout----" + wait_time);
                    }
                    if (mPlayListener != null) {
                        boolean isHandle = mPlayListener.onNoOpsTimeout(type, wait_time);
                        if (!isHandle) {
                            if (mActivity != null && !mActivity.isFinishing()) {
                                mActivity.finish();
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onTransparentMsg(final int msgType, final int subType, final int type, final String data, final String target) {
            if (msgType == TRANSPARENT_MSG_SUCCESS) {
                if (type == 2) {
                    Map<String, String> params = ActionMessageCodec.decodeAction(data);
                    if (mOpenLog) {
                        GameLog.info(TAG, String.format("onTransparentMsgSuccess: type = %d data = %s  service = %s ", type, params.toString(), target));
                    }
                    String action = params.get("action");
                    if (!TextUtils.isEmpty(action)) {
                        try {
                            OperationAction operationAction = OperationAction.valueOf(action);
                            switch (operationAction) {
                                case CUSTOM_DATA:
                                    if (mDataTransferListener != null) {
                                        mDataTransferListener.onReceiveData(params);
                                    }
                                    break;
                                case CLOUD_LOGIN:
                                    if (mDataTransferListener != null) {
                                        mDataTransferListener.onAutoLogin();//自动登录
                                    }
                                    break;
                                case CLIENT_AUTH://安全认证
                                    if (mDataTransferListener != null) {
                                        mDataTransferListener.onAutoLogin();//自动登录
                                    }
                                    break;
                                default:
                                    if (mDataTransferListener != null) {
                                        mDataTransferListener.onOtherData(params);
                                    }
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }else if(msgType == TRANSPARENT_MSG_FAILED){
                if (mDataTransferListener != null) {
                    //失败回调, subType为错误码
                    mDataTransferListener.onSendFailed(subType);
                }
            }
        }

        @Override
        public void onReconnecting(final int reason, final int errorCode) {
            if(mOpenLog){
                GameLog. info(TAG,"onReconnecting---errcode->"+errorCode);
            }
            if (mStateListener != null) {
                // Only the listed codes reach the state listener; the range has exclusive bounds,
                // so 262145 itself is ignored while 262200 maps to reconnecting.
                if (errorCode == 196628) {
                    mStateListener.onStateCodeCallback(DeviceStateListener.CODE_NETWORK_CLOSED);
                } else if ((errorCode > 262145 && errorCode < 262276) ||
                        errorCode == 262293 ||
                        errorCode == 262294 ||
                        errorCode == 65539) {
                    mStateListener.onStateCodeCallback(DeviceStateListener.CODE_RECONNECTING);
                }
            }
        }

        @Override
        public void onControlVideo(int eventId, int errorCode) {

        }

        @Override
        public void onConnected() {
            // The first connection is silent; only connections after a successful play are
            // reported, as 1002.
            if (isPlaySuccessed) {
                //如果已经播放成功， 那么就认为重连成功，需要回调
                onGamePlayingSuccess("", 1002);
            }
        }

        @Override
        public void onRenderedFirstFrame(SWPlayer swPlayer, int width, int height) {
            if(mOpenLog){
                GameLog. info(TAG,"RedFingerSDKListener onReceiverBuffer, timeused = " + mStartDuration);
            }
            if (mStateListener != null) {
                mStateListener.onStateCodeCallback(DeviceStateListener.CODE_FRAME_SUCCESS);
            }
            onGamePlayingSuccess("Play Success", 1001);
            EventReporter.reportTimestamp(mAppContext, "grtt",
                    mGameInfo.getPkgName(),
                    System.currentTimeMillis() - mStartLaunchTime);
        }

        @Override
        public void onScreenRotation(SWPlayer swPlayer, int rotate) {
            if (mStateListener != null) {
                // Zero maps to portrait; any other rotation value maps to landscape.
                if (rotate == 0) {
                    mStateListener.onStateCodeCallback(DeviceStateListener.CODE_SCREEN_PORTRAIT);
                } else {
                    mStateListener.onStateCodeCallback(DeviceStateListener.CODE_SCREEN_LANDSCAPE);
                }
            }

        }

        @Override
        public void onCopyToRemoteRes(int result) {

        }

        @Override
        public void onDisconnected(int errorCode) {
            if(mOpenLog){
                GameLog. info(TAG,"onDisconnected--errcode-->"+errorCode);
            }
            if(errorCode == 10010){//断开连接  需要回调返回
                if (mStateListener != null) {
                    mStateListener.onErrorCodeCallback(DeviceStateListener.ERROR_NO_FRAME);
                }
            }
            if(mAppContext!=null&&!NetworkUtils.isNetworkConnected(mAppContext)){
                mCallBack.onAPICallback(null, -1002);
            }else {
                mCallBack.onAPICallback("", errorCode);
            }

        }

        @Override
        public void onVideoSizeChanged(final int width,final int height) {
            if(mOpenLog){
                GameLog. info(TAG,"onVideoSizeChanged = "+width+"  height = "+height);
            }
            if (mPlayListener != null) {
                mPlayListener.onVideoSizeChanged(width,height);
            }
            // The stream's size and rotation, as SWDataSource hands them to the player, lay out a
            // forced-portrait display.
            if (mciSdkView != null) {
                mciSdkView.setVideoSize(width, height);
                // A wider-than-tall stream uses orientation 1; for example, 1920x1080 gives 1.
                // Otherwise the SDK utility's screen rotation is used.
                mciSdkView.setVideoOrientation(width > height ? 1 : Util.getVideoScreenRotation());
            }
        }

        @Override
        public void onPlayInfo(final String playInfo) {
            if(mOpenLog){
                GameLog. info(TAG,"onPlayInfo = "+playInfo);
            }

            try {
                JSONObject jsonObject = new JSONObject(playInfo);
                int rtt = jsonObject.optInt("rtt");
                MainThreadRunner.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if(mPlayListener != null){
                            if (mGameDelayTracer != null && mGameDelayTracer.isRunning()) {
                                mGameDelayTracer.recordDelay(rtt);
                            }
                            if (mPlayListener != null) {
                                mPlayListener.onPingUpdate(rtt);
                                mPlayListener.onPlayInfo(playInfo);
                            }
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSensorInput(final int type, final int aVal) {
            if(mOpenLog){
                GameLog. info(TAG,"onSensorInput = "+ type + "  state = "+ aVal);
            }
            // Forwards the sensor type and value only when a sampler listener is registered.
            if (mSensorSamplerListener != null) {
                mSensorSamplerListener.onSensorSamper(type, aVal);
            }
        }


        @Override
        public void onControlUserCount(int count) {

        }

        @Override
        public void onControlQueryAuthReq(int request) {

        }

        @Override
        public void onControlAuthChangeNotify(int auth) {

        }

        @Override
        public void onControlTime(int time) {

        }
    }

    /**
     * Called with 1001 on the first frame and 1002 on a reconnect. Each call reports the event,
     * marks success, starts the delay tracer and passes the code to the start callback, which must
     * still be set.
     */
    private void onGamePlayingSuccess(String msg, int message) {
        if(mOpenLog){
            GameLog.debug(TAG, String.format("onGamePlayingSuccess() totalTime %s ", mStartDuration.toString()));
        }
        EventReporter.reportEvent(mAppContext, "game",
                "prgc", mGameInfo.getPkgName());
        // 记录下已经成功，如果出现重连成功后 需要告诉上层
        isPlaySuccessed = true;
        mGameDelayTracer.start();
        mCallBack.onAPICallback(msg, message);
    }
}
