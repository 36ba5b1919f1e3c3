/*
 * Declares the operations one acquired cloud device offers once a manager hands it out. It shows a
 * game's video inside a container view of an Activity, stops and pauses it, and picks video
 * quality. It also forwards keys, mouse settings, sensor samples and key-value messages, and
 * reports back through the listener interfaces nested here. CloudPhoneManager and GameBoxManager
 * build DeviceControlImpl instances and treat a control whose isReleased returns true as finished,
 * creating a new one instead of reusing it. As a QueueManager.QueueQueryCallback it can be
 * registered with the queue monitor while its device waits in line.
 */
package com.yd.elvetia.gameboxlib;

import android.app.Activity;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;

import com.baidu.operationsdk.commonlib.OperationAction;
import com.yd.elvetia.gameboxlib.impl.model.DeviceInfo;
import com.yd.elvetia.gameboxlib.impl.model.GameInfoInner;
import com.yd.elvetia.gameboxlib.impl.model.GameQualityInfo;
import com.yd.elvetia.gameboxlib.impl.queue.QueueManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DeviceControl implements QueueManager.QueueQueryCallback {

    /**
     * Playback callbacks for a running game, installed through setPlayListener.
     */
    public interface PlayListener {

        boolean onNoOpsTimeout(int type, long time);

        void onVideoSizeChanged(int width, int height);

        /**
         * 播放控制事件回调
         *
         * @param eventId   事件id
         * @param errorcode 播放器错误码
         */
        void onControlVideo(int eventId, int errorcode);

        void onPingUpdate(int ping);

        /**
         * 播放错误码通知
         *
         * @param playInfo 播放信息
         */
        void onPlayInfo(String playInfo);
    }

    /**
     * Receives data coming back from the device; installed through registerDataTransferListener.
     */
    public interface DataTransferListener {
        void onOtherData(Map<String, String> otherInfos);

        void onReceiveData(Map<String, String> infos);
        
        void onSendFailed(int errorCode);

        void onAutoLogin();
        
    }

    /**
     * Installed together with a countdown value through setTimeCountDownListener.
     */
    public interface TimeCountDownListener {
        void countDown(int countDownTime);
    }

    /**
     * Installed through registerSensorSamplerListener. sensorId and state take the values
     * annotated in SensorConstants.
     */
    public interface SensorSamplerListener {
        void onSensorSamper(@SensorConstants.CloudPhoneSensorId int sensorId, @SensorConstants.SensorState int state);
    }

    /**
     * There are four startGame forms; the shorter ones leave out the launch data, the quality level
     * or the landscape flag. containerId is a view ID in the given Activity, and the outcome arrives
     * through the callback.
     */
    public abstract void startGame(@NonNull Activity activity, @IdRes int containerId, @NonNull APICallback<String> callback);

    public abstract void startGame(@NonNull Activity activity, @IdRes int containerId, int level, @NonNull APICallback<String> callback);

    public abstract void startGame(String data, @NonNull Activity activity, @IdRes int containerId, @NonNull APICallback<String> callback);

    public abstract void startGame(String data, @NonNull Activity activity, @IdRes int containerId, int level, boolean isLand,
            @NonNull APICallback<String> callback);

    public abstract void setNoOpsTimeout(long foreground, long background);

    public abstract void setTimeCountDownListener(int countdown, TimeCountDownListener timeCountDownListener);

    /**
     * Protected, yet GameBoxManager calls it because Java's protected access covers the same
     * package. joinQueue compares its gid with the queued game's.
     */
    protected abstract GameInfoInner getGameInfo();

    public abstract DeviceInfo getDeviceInfo();

    /**
     * 获取设备ID
     */
    public abstract String getDeviceId();

    /**
     * 获取设备 Token
     */
    public abstract String getDeviceToken();

    /**
     * 设定设备 Token
     */
    public abstract void setDeviceToken(String token);

    /**
     * Replaces any earlier listener rather than adding one.
     */
    public abstract void setPlayListener(PlayListener listener);

    /**
     * 参数见{@link com.yd.elvetia.gameboxlib.APIConstants
     * com.yd.elvetia.gameboxlib}
     */
    public abstract void switchQuality(@APIConstants.VideoQuality int level);

    /**
     * 停止游戏
     */
    public abstract void stopGame();

    /**
     * 停止游戏
     */
    public abstract void stopGame(HashMap<String, Object> keepAlive);

    /**
     * Carries the same VideoQuality annotation as switchQuality, so its result is a level that
     * method accepts.
     */
    @APIConstants.VideoQuality
    public abstract int getDefaultGameLevel();

    /**
     * 设置音频是否开启
     */
    public abstract void setAudioSwitch(boolean enable);

    public abstract void openRedLog(boolean enable);

    public abstract void setAutoControlVideoQuality(int level);

    /**
     * 获取可用分辨率
     */
    public abstract List<GameQualityInfo> getGameQualityInfos();

    public abstract void setVideoLevel(GameQualityInfo gameQualityInfo);

    public abstract void setVideoLevels(List<GameQualityInfo> gameQualityInfoList);

    public abstract void setGameQualityList(List<GameQualityInfo> gameQualityInfoList);

    /**
     * The overloads add an operation action, a target package or an encryption flag to the same
     * message map.
     */
    public abstract void sendMessageToDevice(Map<String, String> msgInfos);

    public abstract void sendMessageToDevice(Map<String, String> msgInfos, boolean needEncrypt);

    public abstract void sendMessageToDevice(OperationAction opAction, Map<String, String> msgInfos);

    public abstract void sendMessageToDevice(OperationAction opAction, Map<String, String> msgInfos, boolean needEncrypt);

    public abstract void sendMessageToDevice(String pkgName, Map<String, String> msgInfos);

    public abstract void sendMessageToDevice(String pkgName, Map<String, String> msgInfos, boolean needEncrypt);

    public abstract void sendLoginMessageToDevice(Map<String, String> msgInfos);

    public abstract void mockDeviceInfo();

    /**
     * 发送KeyEvent
     */
    public abstract void sendKeyEvent(int keyCode);

    /**
     * 发送KeyEvent
     */
    public abstract void sendKeyEvent(int action, int keyCode);

    /**
     * 注册数据回包监听器
     *
     * @param listener 监听器
     */
    public abstract void registerDataTransferListener(DataTransferListener listener);


    /**
     * 设置游戏手柄按键监听
     *
     * @param padKey 按键
     */
    public abstract void setGamePadKey(GamePadKey padKey);

    /**
     * 设置使用云游鼠标
     */
    public abstract void setUseCloudMouse(boolean canUse);

    /**
     * 设置鼠标移动偏移量
     */
    public abstract void setAdjustCloudMouse(int offSet);

    /**
     * GameBoxManager.joinQueue calls this twice in a row, once with the caller's callback and once
     * with the manager itself, so both must keep receiving queue updates.
     */
    public abstract void registerQueueCallback(APICallback<QueueRankInfo> queueCallback);

    public abstract void resume();

    public abstract void pause();

    /**
     * Both managers call this to decide whether a stored control may be reused or must be rebuilt.
     */
    public abstract boolean isReleased();

    public abstract void setForcePortrait(boolean isForce);

    /**
     * 获取传感器信息给服务端发送实时数据
     */
    public abstract void registerSensorSamplerListener(SensorSamplerListener listener);

    /**
     * Readings for the given sensor type arrive as a float varargs array. The byte-array overload
     * below carries audio or camera data instead.
     */
    public abstract void sendSensorInputData(@SensorConstants.CloudPhoneSensorId int sensorId, @SensorConstants.SensorType int sensorType, float... xyzOri);

    /**
     * dataType carries both the AudioType and CameraVideoType annotations, so either set of
     * constants is accepted.
     */
    public abstract void sendSensorInputData(@SensorConstants.CloudPhoneSensorId int sensorId, @SensorConstants.AudioType @SensorConstants.CameraVideoType int dataType, byte[] data);
}
