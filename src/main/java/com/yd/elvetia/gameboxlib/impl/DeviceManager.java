/*
 * Requests, releases and adjusts remote devices for games and cloud phones, choosing between the
 * DeviceRequest calls and the OldDeviceRequest calls by the isNewPass flag. Each acquire or
 * release runs as a task handed to DxOptThreadPool's addUiTask, so the public methods return at
 * once and results arrive only through the callbacks. Acquisition maps the returned DeviceInfo
 * status to success, queue or failure, and stamps the requested device type onto a successful
 * result. mockDeviceInfo runs inline and sends a configured mapping only on the old path.
 */
package com.yd.elvetia.gameboxlib.impl;

import android.content.Context;

import com.yd.elvetia.gameboxlib.APICallback;
import com.yd.elvetia.gameboxlib.CloudPhoneManager;
import com.yd.elvetia.gameboxlib.GameBoxManager;
import com.yd.elvetia.gameboxlib.GameInfo;
import com.yd.elvetia.gameboxlib.impl.model.DeviceInfo;
import com.yd.elvetia.gameboxlib.impl.model.GameInfoInner;
import com.yd.elvetia.gameboxlib.impl.net.DeviceRequest;
import com.yd.elvetia.gameboxlib.impl.net.OldDeviceRequest;
import com.yd.elvetia.gameboxlib.impl.threadpool.DxOptThreadPool;

import java.util.HashMap;
import java.util.Map;

/**
 * 设备管理类
 */
public class DeviceManager {
    private Context mContext;

    public DeviceManager(Context context) {
        // Keeps the application context rather than the caller's context, so a manager that
        // outlives an activity does not hold on to it. The context passed in must not be null.
        mContext = context.getApplicationContext();
    }

    /**
     * Exactly one of the three methods is called per acquire request, from inside the pooled task.
     */
    public interface DeviceHandleCallback {
        void  onSuccess(DeviceInfo info);
        void  onFail(int errorCode);
        void  onQueue(DeviceInfo info);
    }

    /**
     * 排队分配设备
     */
    public void acquireDevice(final boolean isNewPass,
                              final DeviceInfo.DeviceType type, final GameInfo gameInfo,
                              final boolean playQueue, final HashMap<String, String> scriptMap,
                              final DeviceHandleCallback callback) {
        DxOptThreadPool.getInstance().addUiTask(new Runnable() {
            @Override
            public void run() {
                DeviceInfo info = null;

                if(isNewPass) {
                    info = DeviceRequest.acquireDevice(mContext, gameInfo, playQueue, type, scriptMap);
                } else {
                    info = OldDeviceRequest.acquireDevice(mContext, gameInfo, playQueue, type);
                }

                // The type is stamped only on status 0, so queued or failed results keep the type
                // they were returned with.
                if(info != null && info.getStatus() == 0) {
                    info.setType(type.getType());
                }

                // Outcome mapping: no result gives onFail(-1), and status 0 gives onSuccess.
                // Status 1 with queue info gives onQueue. Anything else, including status 1
                // without queue info, gives onFail with the status itself, e.g. status 3 gives
                // onFail(3).
                if(callback != null) {
                    if(info == null) {
                        callback.onFail(-1);
                    } else {
                        if(info.getStatus() == 0) {
                            callback.onSuccess(info);
                        } else if(info.getQueueInfo() != null && info.getStatus() == 1) {
                            callback.onQueue(info);
                        } else {
                            callback.onFail(info.getStatus());
                        }
                    }
                }
            }
        });
    }

    /**
     * 释放设备
     */
    public void releaseDevice(final boolean isNewPass, final DeviceInfo deviceInfo,
                              final GameInfoInner gameInfo,
                              final HashMap<String, Object> scriptMap,
                              final APICallback<String> callback) {
        DxOptThreadPool.getInstance().addUiTask(new Runnable() {
            @Override
            public void run() {
                // Stays false when deviceInfo is null, so a missing device reports failure without
                // any request being sent.
                boolean ret = false;

                if(deviceInfo != null) {
                    if(isNewPass) {
                        ret = DeviceRequest.operateDevice(mContext, "/disconnect/apply", gameInfo, deviceInfo, scriptMap);
                    } else {
                        // On the old path, a cloud phone (no game, or a phone device) is released
                        // with the phone release call instead of the game disconnect.
                        if(gameInfo == null || deviceInfo.getType() == DeviceInfo.DeviceType.PHONE.getType()) {
                            ret = OldDeviceRequest.releaseCloudPhone(mContext, deviceInfo);
                        } else {
                            ret = OldDeviceRequest.operateDevice(mContext, "/disconnect", deviceInfo, gameInfo.getGid() + "");
                        }
                    }
                }

                // Release results are reported as a fixed message, with code 1011 on success and
                // -1011 on failure.
                if (ret) {
                    if (callback != null) {
                        callback.onAPICallback("success", 1011);
                    }
                } else {
                    if (callback != null) {
                        callback.onAPICallback("failed", -1011);
                    }
                }
            }
        });
    }

    /**
     * 释放设备
     */
    public void releaseDevice(boolean isNewPass, final DeviceInfo deviceInfo) {
        // Passes no game, script map or callback. On the old path the null game routes this
        // through releaseCloudPhone, and the outcome is reported to no one.
        releaseDevice(isNewPass, deviceInfo, null, null, null);
    }

    /**
     * 分配云手机
     */
    public void acquirePhoneDevice(final boolean isNewPass, final DeviceInfo.DeviceType type, final String vmcode, final DeviceHandleCallback callback) {
        DxOptThreadPool.getInstance().addUiTask(new Runnable() {
            @Override
            public void run() {
                DeviceInfo info = null;

                // The new path sends only the vmcode; the type is used only to stamp a successful
                // result.
                if(isNewPass) {
                    info = DeviceRequest.acquireDevice(mContext, vmcode, null);
                } else {
                    info = OldDeviceRequest.acquirePhoneDevice(mContext, vmcode, type);
                }

                if(info != null && info.getStatus() == 0) {
                    info.setType(type.getType());
                }

                // Unlike acquireDevice there is no queue outcome: any non-zero status, including
                // 1, goes to onFail with that status, and a null result goes to onFail(-1).
                if(callback != null) {
                    if(info == null) {
                        callback.onFail(-1);
                    } else {
                        if(info.getStatus() == 0) {
                            callback.onSuccess(info);
                        } else {
                            callback.onFail(info.getStatus());
                        }
                    }
                }
            }
        });
    }

    /**
     * 设备信息修改
     * @param info 设备信息
     * @param mockKey 传给旧版接口的标识
     * @param isNewPass 是否是新版pass平台
     */
    public void mockDeviceInfo(DeviceInfo info, String mockKey, boolean isNewPass) {
        // Both early returns only skip work. On the new platform nothing is sent even when a
        // mapping is configured. A cloud phone takes the phone manager's mapping, a game the game
        // manager's.
        if (info == null) {
            return;
        }

        Map<String, String> deviceInfoMap = info.getType() == DeviceInfo.DeviceType.PHONE.getType()
                ? CloudPhoneManager.getInstance(mContext).getDeviceMockInfo()
                : GameBoxManager.getInstance(mContext).getDeviceMockInfo();

        //没有配置设备信息映射直接返回
        if (deviceInfoMap.isEmpty()) {
            return;
        }

        if(!isNewPass) {
            // Sends the device id, the caller's mockKey and the selected mapping in one
            // old-platform call; its result is not checked.
            OldDeviceRequest.mockDeviceInfo(mContext, info.getDeviceId(), mockKey, deviceInfoMap);
        }
    }
}
