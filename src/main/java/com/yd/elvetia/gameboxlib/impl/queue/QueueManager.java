/*
 * Tracks a single queue session for the process. joinQueue, accelerateQueue and exitQueue hand
 * their work to DxOptThreadPool, and each task takes the mQueueQueryCallback lock. The task then
 * calls QueueRequest when isNewPass is true, or OldQueueRequest otherwise, and parses the reply
 * into mRankInfo or mPlayInfo's device info. Each parsed outcome goes to the weakly held
 * QueueQueryCallback listeners as a QueueStatus plus the QueueOperateType that caused it. Once
 * joined, startMonitorQueue polls on its own HandlerThread every queueUpdateInterval seconds until
 * a device is assigned, no queue is reported or exitQueue runs, all of which end in
 * stopMonitorQueue. init must run first so the requests have a Context.
 */
package com.yd.elvetia.gameboxlib.impl.queue;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.yd.elvetia.gameboxlib.GameBoxManager;
import com.yd.elvetia.gameboxlib.impl.model.DeviceInfo;
import com.yd.elvetia.gameboxlib.impl.model.GameInfoInner;
import com.yd.elvetia.gameboxlib.impl.model.QueuePlayInfo;
import com.yd.elvetia.gameboxlib.impl.model.QueueRankInfoInner;
import com.yd.elvetia.gameboxlib.impl.net.DeviceRequest;
import com.yd.elvetia.gameboxlib.impl.threadpool.DxOptThreadPool;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class QueueManager {

    /**
     * The only message the poll handler sends and receives; its value only has to match between
     * the two send calls.
     */
    private static final int MSG_UPDATE_QUEUE = 0x06;
    public static final String TAG = "QueueManager";
    /**
     * Turns queueUpdateInterval, counted in seconds, into the milliseconds that Handler delays
     * take: an interval of 5 becomes 5000.
     */
    public final static long MILLISECOND = 1000L;

    /**
     * volatile so the double-checked read in getInstance sees a fully built instance.
     */
    private static volatile QueueManager sQueueManager = null;

    /**
     * Application context set by init; every request reads it, so init must come before joinQueue.
     */
    private Context mContext;

    private QueueManager() {}

    public static QueueManager getInstance() {
        if (sQueueManager == null) {
            synchronized (QueueManager.class) {
                if (sQueueManager == null) {
                    sQueueManager = new QueueManager();
                }
            }
        }
        return sQueueManager;
    }

    /**
     * Listeners are held weakly so that registering does not keep them alive, and notify drops
     * cleared ones. The list is also the lock that every queue task, poll and stopMonitorQueue
     * holds. stopMonitorQueue empties it, so listeners must register again for each queue.
     */
    public final List<WeakReference<QueueQueryCallback>> mQueueQueryCallback = new ArrayList<>();
    /**
     * Latest ranking and wait time, reset to null when the queue ends. mPlayInfo is not reset, so
     * getGameInfo and getDeviceInfo still return the last values.
     */
    private QueueRankInfoInner mRankInfo;
    private QueuePlayInfo mPlayInfo;
    private HandlerThread mHandlerThread;

    /**
     * The public methods read this without the lock as a quick filter, and the tasks read it again
     * under the lock. Only startMonitorQueue sets it and only stopMonitorQueue clears it.
     */
    private volatile boolean mIsQueuing;
    private Handler mHandler;

    /**
     * Keeps the application context so the singleton never holds an Activity.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public void exitQueue(final boolean isNewPass) {
        // Early return when no queue is running; the task repeats the check under the lock because
        // a poll may end the queue before the task runs.
        if (!mIsQueuing) {
            return;
        }

        DxOptThreadPool.getInstance().addBkgTask(new Runnable() {
            @Override
            public void run() {
                synchronized (mQueueQueryCallback) {
                    if (mIsQueuing) {
                        boolean result = false;
                        if (isNewPass) {
                            // The new path reports success as a boolean; the old path counts only
                            // status 0 as success.
                            result = QueueRequest.exitQueue(mContext, mPlayInfo.gameInfo);
                        } else {
                            result = OldQueueRequest.exitQueue(mContext, mPlayInfo.gameInfo.getGid()) == 0;
                        }

                        if (result) {
                            notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_EXIT_SUCCESS, QueueOperateType.EXIT);
                        } else {
                            notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_EXIT_FAILED, QueueOperateType.EXIT);
                        }
                        // Runs after the listeners hear the result, because it empties the
                        // listener list. It also runs on failure, so the local queue ends whatever
                        // the server answered.
                        stopMonitorQueue();
                    }
                }
            }
        });
    }

    public GameInfoInner getGameInfo() {
        //排队信息有可能为空
        if (mPlayInfo != null) {
            return mPlayInfo.gameInfo;
        }
        return null;
    }

    public boolean isQueuing() {
        return mIsQueuing;
    }

    /**
     * The synchronized modifier covers only the two checks here; the network work runs later under
     * the list lock. Throws if no queue was ever joined.
     */
    public synchronized void accelerateQueue(final boolean isNewPass, final int count, final HashMap<String, Object> map) {
        if (mPlayInfo == null) {
            throw new IllegalArgumentException("playInfo is null");
        }
        if (!mIsQueuing) { //不在排队时,直接返回
            return;
        }

        DxOptThreadPool.getInstance().addBkgTask(new Runnable() {
            @Override
            public void run() {
                synchronized (mQueueQueryCallback) {
                    // Queries before and after the jump request so listeners see the ranking move.
                    // The jump reply itself is not read.
                    queryQueueInfo(isNewPass, QueueOperateType.ACCELERATE_BEFORE, map);
                    if (isNewPass) {
                        QueueRequest.accelerateQueue(mContext, mPlayInfo.gameInfo,
                                count, GameBoxManager.getInstance(mContext).getMemberLevel().ordinal());
                    } else {
                        OldQueueRequest.accelerateQueue(mContext, mPlayInfo.gameInfo.getGid(),
                                count, GameBoxManager.getInstance(mContext).getMemberLevel().ordinal());
                    }
                    queryQueueInfo(isNewPass, QueueOperateType.ACCELERATE_AFTER, map);
                }
            }
        });
    }

    /**
     * Throws on a null playInfo before any work. With a rankInfo the caller already holds a place,
     * so that ranking is adopted and polling starts without a join request. Without one, the join
     * reply decides: polling starts only when the parser returns true, which means a ranking of 0
     * or more.
     */
    public void joinQueue(final boolean isNewPass, final QueuePlayInfo playInfo, final QueueRankInfoInner rankInfo, final HashMap<String, Object> map) {
        if (playInfo == null) {
            throw new IllegalArgumentException("playInfo is null");
        }
        if (mIsQueuing) {
            return;
        }

        DxOptThreadPool.getInstance().addBkgTask(new Runnable() {
            @Override
            public void run() {
                synchronized (mQueueQueryCallback) {
                    if (!mIsQueuing) { //加锁,防止重复进
                        mPlayInfo = playInfo;
                        if (rankInfo != null) {
                            mRankInfo = rankInfo;
                            // Ties the adopted ranking to the game being queued, as
                            // updateQueueInfo does for later replies.
                            mRankInfo.gameInfo = mPlayInfo.gameInfo;
                            notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_IS_QUEUING, QueueOperateType.JOIN_QUEUE);
                            startMonitorQueue(isNewPass, map);
                        } else {
                            boolean ret = false;
                            if (isNewPass) {
                                // memberLevel is sent as the enum's ordinal, so reordering that
                                // enum changes the number sent.
                                JSONObject result = QueueRequest.joinQueue(mContext, mPlayInfo.gameInfo, GameBoxManager.getInstance(mContext).getMemberLevel().ordinal(), map);
                                ret = parseQueueQuery(result, QueueOperateType.JOIN_QUEUE);
                            } else {
                                JSONObject result = OldQueueRequest.joinQueue(mContext, mPlayInfo.gameInfo, GameBoxManager.getInstance(mContext).getMemberLevel().ordinal());
                                ret = parseOldQueueQuery(result, QueueOperateType.JOIN_QUEUE);
                            }
                            if (ret) {
                                startMonitorQueue(isNewPass, map);
                            }
                        }
                    }
                }
            }
        });
    }

    public DeviceInfo getDeviceInfo() {
        if (mPlayInfo != null) {
            return mPlayInfo.deviceInfo;
        }
        return null;
    }

    /**
     * Marks the queue as running only when polling can start: an interval of 0 or less returns
     * early and mIsQueuing stays false. Each call creates a fresh HandlerThread, and the first
     * poll fires one interval after the call, not at once.
     */
    private void startMonitorQueue(final boolean isNewPass, HashMap<String, Object> map) {
        if (mPlayInfo == null) {
            throw new IllegalArgumentException("playInfo is null");
        }
        if (mPlayInfo.queueUpdateInterval <= 0 || mIsQueuing) {
            return;
        }

        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Holds the list lock like the other queue tasks, so an exit can't clear the
                // state in the middle of a poll.
                synchronized (mQueueQueryCallback) {
                    if (mIsQueuing) {
                        queryQueueInfo(isNewPass, QueueOperateType.INTERVAL_UPDATE, map);
                        // Once stopMonitorQueue has quit the thread, no further poll is scheduled.
                        // With an interval of 3, the next poll comes 3000 ms after this one's
                        // query finishes.
                        if (mHandlerThread.isAlive()) {
                            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_QUEUE, mPlayInfo.queueUpdateInterval * MILLISECOND);
                        }
                    }
                }
            }
        };

        // Set before the first message is queued, so a handler run sees true unless the queue was
        // stopped.
        mIsQueuing = true;
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_QUEUE, mPlayInfo.queueUpdateInterval * MILLISECOND);
    }

    /**
     * Ends the polling and the queue's state, after the callbacks were told the outcome. Callers
     * hold the list lock.
     */
    private void stopMonitorQueue() {
        if (mHandler != null) {
            // Dropping pending messages before quitting keeps an already queued poll from running.
            mHandler.removeCallbacksAndMessages(null);
            mHandlerThread.quit();
        }
        mIsQueuing = false;
        mRankInfo = null;
        mQueueQueryCallback.clear();
    }

    /**
     * Routes a status query to the new or old endpoint and hands the reply to the matching parser,
     * which notifies listeners with the given type.
     */
    private void queryQueueInfo(boolean isNewPass, QueueOperateType type, HashMap<String, Object> map) {
        if (isNewPass) {
            JSONObject queueResult = QueueRequest.queryQueueInfo(mContext, mPlayInfo.gameInfo, map);
            parseQueueQuery(queueResult, type);
        } else {
            JSONObject queueResult = OldQueueRequest.queryQueueInfo(mContext, mPlayInfo.gameInfo.getGid());
            parseOldQueueQuery(queueResult, type);
        }
    }

    /**
     * Reads the ranking from the nested "queueInfo" object. A null reply gives QUERY_FAILED and
     * false, and polling keeps running. A missing queueInfo or a ranking below 0 gives NO_QUEUE,
     * which ends the queue. For {"queueInfo":{"queueRanking":3,"queueWaitTime":60}}, ranking 3 is
     * stored and IS_QUEUING is sent. A ranking of 0 swaps in a new DeviceInfo parsed from the
     * whole reply and sends HAS_DEVICE.
     */
    private boolean parseQueueQuery(JSONObject result, QueueOperateType type) {
        if (result != null) {
            QueueRankInfoInner rankInfo = parseRankInfo(result);
            if (rankInfo != null && rankInfo.queueRanking >= 0) {
                if (rankInfo.queueRanking == 0) { //排到了
                    setDeviceInfo(DeviceRequest.parseDeviceInfo(result, true));
                    notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_HAS_DEVICE, type);
                } else {
                    updateQueueInfo(rankInfo);
                    notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_IS_QUEUING, type);
                }
                return true;
            } else {
                notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_NO_QUEUE, type);
            }
        } else {
            notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_QUERY_FAILED, type);
        }

        return false;
    }

    /**
     * Reads "queueRanking" from the top level of the reply, defaulting to -2 when it is absent so
     * a missing field lands in NO_QUEUE. A ranking of 0 fills the existing mPlayInfo.deviceInfo in
     * place, so that object must already be set.
     */
    private boolean parseOldQueueQuery(JSONObject result, QueueOperateType type) {
        if (result != null) {
            int rank = result.optInt("queueRanking", -2);
            if (rank == 0) {
                parseDeviceInfo(result, mPlayInfo.deviceInfo);
                notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_HAS_DEVICE, type);
                return true;
            } else if (rank > 0) {
                parseQueueInfo(result);
                notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_IS_QUEUING, type);
                return true;
            } else {
                notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_NO_QUEUE, type);
            }
        } else {
            notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_QUERY_FAILED, type);
        }

        return false;
    }

    /**
     * Copies into the existing object instead of replacing it, so a reference taken from
     * getRankInfo keeps seeing new values.
     */
    private void updateQueueInfo(QueueRankInfoInner rankInfo) {
        if (mRankInfo != null) {
            mRankInfo.queueRanking = rankInfo.queueRanking;
            mRankInfo.queueWaitTime = rankInfo.queueWaitTime;
        } else {
            mRankInfo = rankInfo;
        }
        mRankInfo.gameInfo = mPlayInfo.gameInfo;
    }

    private QueueRankInfoInner parseRankInfo(JSONObject baseObject) {
        // Missing fields inside queueInfo default to -1, which parseQueueQuery treats as no queue.
        JSONObject object = baseObject.optJSONObject("queueInfo");
        if (object != null) {
            return new QueueRankInfoInner(
                    object.optLong("queueRanking", -1),
                    object.optLong("queueWaitTime", -1)
            );
        }
        return null;
    }

    private void parseDeviceInfo(JSONObject result, DeviceInfo deviceInfo) {
        // optString gives "" and optInt gives 0 for missing keys, so absent fields overwrite
        // earlier values with those defaults.
        deviceInfo.setDeviceId(result.optString("padCode"));
        deviceInfo.setUsedTime(result.optInt("usedTime"));
        deviceInfo.setTotalTime(result.optInt("totalTime"));
        deviceInfo.setToken(result.optString("deviceToken"));
    }

    private void setDeviceInfo(DeviceInfo info) {
        if (mPlayInfo != null) {
            mPlayInfo.deviceInfo = info;
        }
    }

    //排队解析数据
    private void parseQueueInfo(JSONObject result) {
        if (mRankInfo != null) {
            // optInt without a default yields 0 for a missing field; the caller has already seen a
            // ranking above 0.
            mRankInfo.queueRanking = result.optInt("queueRanking");
            mRankInfo.queueWaitTime = result.optInt("queueWaitTime");
        } else {
            mRankInfo = new QueueRankInfoInner(result.optInt("queueRanking"), result.optInt("queueWaitTime"));
        }
        mRankInfo.gameInfo = mPlayInfo.gameInfo;
    }

    public QueueRankInfoInner getRankInfo() {
        return mRankInfo;
    }

    /**
     * Ignores null and any listener already present, compared by identity; a cleared reference is
     * not removed here.
     */
    public void registerQueueMoniter(QueueQueryCallback callback) {
        if (callback == null) {
            return;
        }
        synchronized (mQueueQueryCallback) {
            for (WeakReference<QueueQueryCallback> wr : mQueueQueryCallback) {
                QueueQueryCallback c = wr.get();
                if (c == callback) {
                    return;
                }
            }
            mQueueQueryCallback.add(new WeakReference<>(callback));
        }
    }

    public void unregisterQueueMoniter(QueueQueryCallback callback) {
        if (callback == null) {
            return;
        }
        synchronized (mQueueQueryCallback) {
            int size = mQueueQueryCallback.size();
            for (int i = 0; i < size; i++) {
                // Removes only the first match. Cleared references never match, since get()
                // returns null and the callback is non-null.
                if (mQueueQueryCallback.get(i).get() == callback) {
                    mQueueQueryCallback.remove(mQueueQueryCallback.get(i));
                    return;
                }
            }
        }
    }

    /**
     * Listeners run on the calling worker or poll thread while the list lock is held, so a
     * listener that blocks delays every other queue task.
     */
    private void notifyQueueQueryCallback(QueueStatus status, QueueOperateType type) {
        synchronized (mQueueQueryCallback) {
            for (int i = 0; i < mQueueQueryCallback.size(); i++) {
                QueueQueryCallback queueQueryCallback = mQueueQueryCallback.get(i).get();
                if (queueQueryCallback != null) {
                    queueQueryCallback.onQueueQueryResult(status, type);
                } else {
                    // drop the collected reference and revisit the index it leaves
                    mQueueQueryCallback.remove(mQueueQueryCallback.get(i));
                    i--;
                }
            }
            // A device handed out or no queue left ends this queue, so the next one can start.
            if (status == QueueStatus.MSG_QUEUE_HAS_DEVICE || status == QueueStatus.MSG_QUEUE_NO_QUEUE) {
                stopMonitorQueue();
            }
        }
    }

    /**
     * HAS_DEVICE and NO_QUEUE end the queue inside notifyQueueQueryCallback. The two EXIT values
     * come only from exitQueue, which ends the queue itself.
     */
    public enum QueueStatus {
        MSG_QUEUE_IS_QUEUING, //在排队中
        MSG_QUEUE_HAS_DEVICE, //排到设备
        MSG_QUEUE_NO_QUEUE, //未排队
        MSG_QUEUE_QUERY_FAILED, //查询失败
        MSG_QUEUE_EXIT_SUCCESS, //退出成功
        MSG_QUEUE_EXIT_FAILED //退出失败
    }

    /**
     * Tells a listener which action produced a status: JOIN_QUEUE from joinQueue, INTERVAL_UPDATE
     * from polls, ACCELERATE_BEFORE and ACCELERATE_AFTER around a jump, and EXIT from exitQueue.
     */
    public enum QueueOperateType {
        JOIN_QUEUE,
        INTERVAL_UPDATE,
        ACCELERATE_BEFORE,
        ACCELERATE, //排队中加速
        ACCELERATE_AFTER,
        EXIT
    }

    public static class QueueInfo {
        public long playCount;
        //排队的等待时间
        public long queueWaitTime;

        public QueueInfo(long playCount, long queueWaitTime) {
            this.playCount = playCount;
            this.queueWaitTime = queueWaitTime;
        }

        @Override
        public String toString() {
            return "QueueInfo{" +
                    "playCount=" + playCount +
                    "queueWaitTime=" + queueWaitTime +
                    '}';
        }
    }

    /**
     * Called with the list lock held, on a worker or poll thread rather than the main thread.
     */
    public interface QueueQueryCallback {
        void onQueueQueryResult(QueueStatus status, QueueOperateType type);
    }

    public static class BaseDeviceInfo {
        public String deviceId;
        public String token;

        public void setToken(String token) {
            this.token = token;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }
    }

}
