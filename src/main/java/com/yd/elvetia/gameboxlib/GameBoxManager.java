/*
 * Entry point for cloud gaming: a process-wide singleton that, after init, lists and looks up
 * games and acquires a device for one game, wrapping it in a DeviceControl. It also drives the
 * waiting queue when no device is free. Every game query writes its results into gameInfoCache by
 * gid, and the device path reads that cache again when the acquisition returns. A successful
 * acquisition fills cloudDeviceControl, while a queued one fills queueDeviceControl, which
 * joinQueue hands to QueueManager. Because the manager registers itself as a queue callback, a
 * 1007 status moves the queued control into cloudDeviceControl and 1008 discards it. useNewApi,
 * taken from init's testMode, selects GameRequest or OldGameRequest for every query.
 */
package com.yd.elvetia.gameboxlib;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.yd.elvetia.gameboxlib.impl.DeviceControlImpl;
import com.yd.elvetia.gameboxlib.impl.DeviceManager;
import com.yd.elvetia.gameboxlib.impl.model.DeviceInfo;
import com.yd.elvetia.gameboxlib.impl.model.GameInfoInner;
import com.yd.elvetia.gameboxlib.impl.model.QueuePlayInfo;
import com.yd.elvetia.gameboxlib.impl.net.GameRequest;
import com.yd.elvetia.gameboxlib.impl.net.OldGameRequest;
import com.yd.elvetia.gameboxlib.impl.net.ServerUrl;
import com.yd.elvetia.gameboxlib.impl.queue.QueueManager;
import com.yd.elvetia.gameboxlib.impl.threadpool.DxOptThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import elvetia.gamebox.EventReporter;
import elvetia.gamebox.NetworkUtils;

public class GameBoxManager implements APICallback<QueueRankInfo> {

    /**
     * volatile so the double-checked locking in getInstance never publishes a half-built manager.
     */
    private static volatile GameBoxManager instance;
    private Context appContext;
    private boolean initDone = false;
    /**
     * Game details by gid. Every list and single query overwrites entries, and nothing here
     * removes them.
     */
    private Map<Integer, GameInfoInner> gameInfoCache;

    /**
     * The control whose device is ready to play. While it is not released, applyCloudDevice
     * refuses a second device with -1005.
     */
    private DeviceControl cloudDeviceControl;
    /**
     * The control whose device is waiting in line, at most one at a time. Only exitQueue or a
     * 1007/1008 queue status clears it.
     */
    private DeviceControl queueDeviceControl;

    private DeviceManager deviceManager;

    private AtomicBoolean sdkInitialized = new AtomicBoolean(false);

    private QueueManager queueManager = null;
    /**
     * Stored and returned only. joinQueue and accelerateQueue use the int level passed to them
     * instead.
     */
    private MemberLevel memberLevel = MemberLevel.NORMAL;
    private Map<String, String> deviceMockInfo;
    private String logFilePath;

    /**
     * Stored through setSoilePath and read back through getSoFilePath; nothing else here uses it.
     */
    private String soFilePath;

    /**
     * Copied from init's testMode. It selects GameRequest over OldGameRequest and is passed on to
     * device acquisition and every queue call.
     */
    private volatile boolean useNewApi;
    private GameBoxManager(Context context) {
        appContext = context.getApplicationContext();
        deviceManager = new DeviceManager(context);
        queueManager = QueueManager.getInstance();
        gameInfoCache = new ConcurrentHashMap<>();

        deviceMockInfo = new HashMap<>();
    }

    /**
     * The context matters only on the call that creates the instance.
     */
    public static GameBoxManager getInstance(Context context) {
        if (instance == null) {
            synchronized (GameBoxManager.class) {
                if (instance == null) {
                    instance = new GameBoxManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Looks in the cache first. The user ID and uuid are copied from the caller every time, so an
     * entry already cached, for example from a list query, carries this caller's values.
     * Returns null when the request fails.
     */
    @Nullable
    private GameInfoInner queryGameInfoCached(@NonNull GameInfo gameInfo) {
        GameInfoInner gameInfoInner = gameInfoCache.get(gameInfo.gid);
        if (gameInfoInner == null) {
            if (useNewApi) {
                gameInfoInner = GameRequest.queryGameInfo(appContext, gameInfo.gid);
            } else {
                gameInfoInner = OldGameRequest.queryGameInfo(appContext, gameInfo.gid);
            }
            if (gameInfoInner == null) {
                return null;
            }
            gameInfoCache.put(gameInfo.gid, gameInfoInner);
        }
        gameInfoInner.setUserID(gameInfo.userID);
        gameInfoInner.setUuid(gameInfo.uuid);
        return gameInfoInner;
    }

    private void checkInitialized() {
        if (sdkInitialized.get()) {
            return;
        }
        throw new IllegalStateException("SDK not initialized, please call 'init' method first");
    }

    /**
     * An empty or null channel falls back to a default. The flag and ServerUrl.init are applied on
     * every call, while the queue, thread-pool and initialized-flag setup run only on the first.
     */
    public void init(String appId, String appSecret, String channel, boolean testMode) {
        if(TextUtils.isEmpty(channel)){
            channel="bdwm";
        }
        this.useNewApi = testMode;
        ServerUrl.init(appId, appSecret, channel, testMode);
        if (!initDone) {
            ServerUrl.initLc(channel);
            queueManager.init(appContext);
            DxOptThreadPool.getInstance().enlargePoolSize();

            sdkInitialized.set(true);
            initDone = true;
        }
    }
    /**
     * Same as above, with isProduct forwarded to ServerUrl, which picks the production host or a
     * test one by it.
     */
    public void init(String appId, String appSecret, String channel, boolean testMode, boolean isProduct) {
        if(TextUtils.isEmpty(channel)){
            channel="bdwm";
        }
        this.useNewApi = testMode;
        ServerUrl.init(appId, appSecret, channel, testMode, isProduct);
        if (!initDone) {
            ServerUrl.initLc(channel);
            queueManager.init(appContext);
            DxOptThreadPool.getInstance().enlargePoolSize();

            sdkInitialized.set(true);
            initDone = true;
        }
    }

    /**
     * Returns a fixed string, independent of init.
     */
    public String getSdkVersion() {
        return "1.6.2";
    }

    /**
     * Passes testMode true, so this form always uses the new request API.
     */
    public void init(String appId, String appSecret, String channel) {
        init(appId, appSecret, channel, true);
    }

    public void setLogFilePath(String logFilePath) {
        this.logFilePath = logFilePath;
    }
    public String getLogFilePath() {
        return logFilePath;
    }

    public void setSoilePath(String soFilePath) {
        this.soFilePath = soFilePath;
    }
    public String getSoFilePath() { return soFilePath; }

    public void setSubChannel(String subChannel) {
        ServerUrl.setSubChannel(subChannel);
    }

    public void addDeviceMockInfo(String key, String value) {
        deviceMockInfo.put(key, value);
    }

    public void removeDeviceMockInfo(String key) {
        deviceMockInfo.remove(key);
    }

    public Map<String, String> getDeviceMockInfo() {
        return deviceMockInfo;
    }

    /**
     * Calls the full form with no extras and no state listener.
     */
    public void applyCloudDevice(@NonNull GameInfo gameInfo, boolean showQueueEntry, @NonNull APICallback<DeviceControl> callback) {
        applyCloudDevice(gameInfo, showQueueEntry, null, callback, null);
    }

    public void applyCloudDevice(@NonNull GameInfo gameInfo, boolean showQueueEntry, @NonNull APICallback<DeviceControl> callback, DeviceStateListener deviceStateListener) {
        applyCloudDevice(gameInfo, showQueueEntry, null, callback, deviceStateListener);
    }

    /**
     * The outcome reaches the callback as -1002 when offline, -1005 when a playable control is
     * still live, 1000 with a ready control, 1003 with a queued control, or an error code. Launch
     * is reported before acquisition, and start times the acquisition for the report sent on
     * success.
     */
    public void applyCloudDevice(@NonNull GameInfo gameInfo, boolean showQueueEntry, HashMap<String, String> extras, @NonNull final APICallback<DeviceControl> callback, DeviceStateListener deviceStateListener) {
        checkInitialized();
        if (!NetworkUtils.isNetworkConnected(appContext)) {
            callback.onAPICallback(null, -1002);
            return;
        }

        if (cloudDeviceControl != null && !cloudDeviceControl.isReleased()) {
            callback.onAPICallback(null, -1005);
            return;
        }

        EventReporter.reportLaunch(appContext, "prpgp", gameInfo.pkgName);
        final long start = System.currentTimeMillis();
        deviceManager.acquireDevice(useNewApi, DeviceInfo.DeviceType.GAME, gameInfo, showQueueEntry, extras, new DeviceManager.DeviceHandleCallback() {
            @Override
            public void onSuccess(DeviceInfo info) {

                // Game details are fetched only after the device is granted. If that fails, the
                // caller gets -1007 and the granted device is not wrapped.
                GameInfoInner gameInfoInner = queryGameInfoCached(gameInfo);
                if (gameInfoInner == null) {
                    callback.onAPICallback(null, -1007);
                    return;
                }
                EventReporter.reportTimestamp(appContext, "gadt", gameInfo.pkgName,System.currentTimeMillis() - start);

                // Built with no token and the queue flag false. It becomes the control that blocks
                // further applications until released.
                cloudDeviceControl = new DeviceControlImpl(appContext, gameInfoInner, info, null, useNewApi, false, deviceStateListener);
                callback.onAPICallback(cloudDeviceControl, 1000);
                // The listener hears CODE_APPLY_SUCCESS after the callback has already received
                // the control.
                if (deviceStateListener != null) {
                    deviceStateListener.onStateCodeCallback(DeviceStateListener.CODE_APPLY_SUCCESS);
                }
            }

            @Override
            public void onFail(int errorCode) {
                EventReporter.reportErrorEvent(appContext, "game", "prpgpf", gameInfo.pkgName, errorCode);
                // Acquisition error 1 maps to -1001, 2 to -1003, and any other code to -1004.
                if (errorCode == 1) {
                    callback.onAPICallback(null, -1001);
                } else if (errorCode == 2) {
                    callback.onAPICallback(null, -1003);
                } else {
                    callback.onAPICallback(null, -1004);
                }
            }

            @Override
            public void onQueue(DeviceInfo info) {
                // Until exitQueue or a 1007/1008 status clears queueDeviceControl, every further
                // queued result is refused with -1009.
                if (queueDeviceControl != null) {
                    // 不允许同时排多个队列
                    callback.onAPICallback(null, -1009);
                    return;
                }
                GameInfoInner gameInfoInner = queryGameInfoCached(gameInfo);
                if (gameInfoInner == null) {
                    callback.onAPICallback(null, -1007);
                    return;
                }
                // The queue flag is true. Status 1003 tells the caller the device is waiting, and
                // the caller is then expected to call joinQueue for the same game.
                queueDeviceControl = new DeviceControlImpl(appContext, gameInfoInner, info, null, useNewApi, true, deviceStateListener);
                callback.onAPICallback(queueDeviceControl, 1003);
            }
        });
    }

    /**
     * 申请资源
     *
     * @param gameInfo 带基本信息的game_info
     */
    public void applyCloudDevice(@NonNull GameInfo gameInfo, @NonNull final APICallback<DeviceControl> callback) {
        // Acquires without the queue entry, state listener or extras.
        applyCloudDevice(gameInfo, false, callback);
    }

    /**
     * 查询游戏列表
     *
     * @param index    游戏分页序号
     * @param pageSize 每页个数
     */
    public List<GameInfo> queryGameList(int index, int pageSize) {
        checkInitialized();

        List<GameInfoInner> gameInfos = null;
        if (useNewApi) {
            // The item index becomes a 1-based page by integer division. For example, index 0 with
            // pageSize 10 gives page 1, and index 25 gives 25/10 = 2, so page 3. A pageSize of 0
            // throws ArithmeticException.
            gameInfos = GameRequest.queryGameInfos(appContext, (int) Math.ceil(index / pageSize) + 1, pageSize);
        } else {
            gameInfos = OldGameRequest.queryGameInfos(appContext, (int) Math.ceil(index / pageSize) + 1, pageSize);
        }
        if (gameInfos != null) {
            List<GameInfo> listInfos = new ArrayList<>();
            for (GameInfoInner gameInfoInner : gameInfos) {
                // Each listed game is cached, so a later applyCloudDevice for it skips the detail
                // request.
                gameInfoCache.put(gameInfoInner.getGid(), gameInfoInner);
                listInfos.add(gameInfoInner.createSimpleObject());
            }
            return listInfos;
        }
        return null;
    }

    /**
     * Always fetches fresh details and overwrites the cache entry; returns null when the request
     * fails.
     */
    public GameInfo queryGame(int gid) {
        checkInitialized();
        GameInfoInner gameInfoInner = null;
        if (useNewApi) {
            gameInfoInner = GameRequest.queryGameInfo(appContext, gid);
        } else {
            gameInfoInner = OldGameRequest.queryGameInfo(appContext, gid);
        }
        if (gameInfoInner != null) {
            gameInfoCache.put(gid, gameInfoInner);
            return gameInfoInner.createSimpleObject();
        }
        return null;
    }

    /**
     * 查询游戏信息
     *
     * @param pkgName 搜索关键词
     * @return GameInfo游戏信息
     */
    public List<GameInfo> queryGames(String pkgName) {
        checkInitialized();
        List<GameInfoInner> gameInfos = null;
        if (useNewApi) {
            // With the new API this searches by package name with page 1 and size 1. The old API
            // searches by package name directly.
            gameInfos = GameRequest.queryGameInfos(appContext, 1, 1, null, pkgName, null);
        } else {
            gameInfos = OldGameRequest.queryGameInfo(appContext, pkgName);
        }
        if (gameInfos != null) {
            List<GameInfo> listInfos = new ArrayList<>();
            for (GameInfoInner gameInfoInner : gameInfos) {
                gameInfoCache.put(gameInfoInner.getGid(), gameInfoInner);
                listInfos.add(gameInfoInner.createSimpleObject());
            }
            return listInfos;
        }
            return null;
    }
    /**
     * 查询游戏信息
     *
     * @param name 关键词
     * @return GameInfo游戏信息
     */
    public List<GameInfo> queryNameGames(String name) {
        // With the old API this returns null before even checking init.
        if (useNewApi == false) {
            return null;
        }
        checkInitialized();
        List<GameInfoInner> gameInfos = null;
        gameInfos = GameRequest.queryGameInfos(appContext, 1, 1, null, null, name);
        if (gameInfos != null) {
            List<GameInfo> listInfos = new ArrayList<>();
            for (GameInfoInner gameInfoInner : gameInfos) {
                gameInfoCache.put(gameInfoInner.getGid(), gameInfoInner);
                listInfos.add(gameInfoInner.createSimpleObject());
            }
            return listInfos;
        }
        return null;
    }

    /**
     * Fills the caller's object in place and returns it. On a failed request the object comes back
     * unchanged, and the cache is not updated either way.
     */
    public GameInfo updateGameInfo(@NonNull GameInfo gameInfo) {
        checkInitialized();
        if (gameInfo != null) {
            GameInfoInner gameInfoInner = null;
            if (useNewApi) {
                gameInfoInner = GameRequest.queryGameInfo(appContext, gameInfo.gid);
            } else {
                gameInfoInner = OldGameRequest.queryGameInfo(appContext, gameInfo.gid);
            }
            if (gameInfoInner != null) {
                gameInfo.totalTime = gameInfoInner.getTotalTime();
                gameInfo.usedTime = gameInfoInner.getUsedTime();
                gameInfo.playCount = gameInfoInner.getPlayCount();

                gameInfo.downloadUrl = gameInfoInner.getDownloadUrl();
                gameInfo.iconUrl = gameInfoInner.getIconUrl();
                gameInfo.size = gameInfoInner.getSize();
                return gameInfo;
            }
        }
        return gameInfo;
    }


    /**
     * 加入排队
     *
     * @param gameInfo 带基本信息的game_info
     */
    public boolean joinQueue(GameInfo gameInfo, int memberLevel, final APICallback<QueueRankInfo> queueApiCallback, HashMap<String, Object> extras) {
        // Proceeds only when a device is waiting and it was granted for this same game; otherwise
        // nothing is registered and false is returned.
        if (queueDeviceControl != null && gameInfo != null && queueDeviceControl.getGameInfo().getGid() == gameInfo.gid) {
            queueDeviceControl.registerQueueCallback(queueApiCallback);
            // Registering the manager lets onAPICallback move or drop queueDeviceControl when the
            // queue finishes.
            queueDeviceControl.registerQueueCallback(this);

            queueManager.registerQueueMoniter(queueDeviceControl);

            // The entry is present because onQueue looked it up through queryGameInfoCached before
            // creating queueDeviceControl.
            GameInfoInner gameInfoInner = gameInfoCache.get(gameInfo.gid);
            QueuePlayInfo queuePlayInfo = new QueuePlayInfo(gameInfoInner, queueDeviceControl.getDeviceInfo(), memberLevel);
            queueManager.joinQueue(useNewApi, queuePlayInfo, queueDeviceControl.getDeviceInfo().getQueueInfo(), extras);
            return true;
        }
        return false;
    }
    public boolean joinQueue(GameInfo gameInfo, int memberLevel, final APICallback<QueueRankInfo> queueApiCallback) {
        return joinQueue(gameInfo, memberLevel, queueApiCallback, null);
    }


    public void setMemberLevel(MemberLevel memberLevel) {
        this.memberLevel = memberLevel;
    }

    public MemberLevel getMemberLevel() {
        return memberLevel;
    }

    /**
     * Passes the level and extras straight to QueueManager.
     */
    public void accelerateQueue(int memberLevel, HashMap<String, Object> extras) {
        queueManager.accelerateQueue(useNewApi,memberLevel, extras);
    }

    /**
     * Leaves the queue and drops the control so a new queue may start. While queuing, the exit
     * task stops monitoring once it has reported the outcome; otherwise the monitor is dropped here.
     */
    public void exitQueue() {

        queueManager.exitQueue(useNewApi);
        // While queuing, the exit task reports 1008 to the monitor and then clears the monitors
        // itself; unregistering here first would race it and lose the 1008.
        if (!queueManager.isQueuing()) {
            queueManager.unregisterQueueMoniter(queueDeviceControl);
        }
        queueDeviceControl = null;
    }


    /**
     * Only 1007 and 1008 change state here; other statuses are ignored. After promotion,
     * applyCloudDevice answers -1005 until the promoted control is released.
     */
    @Override
    public void onAPICallback(QueueRankInfo queueRankInfo, int statusCode) {
        if (statusCode == 1007) {
            cloudDeviceControl = queueDeviceControl;
            queueDeviceControl = null;
        } else if (statusCode == 1008) {
            queueDeviceControl = null;
        }
    }
}
