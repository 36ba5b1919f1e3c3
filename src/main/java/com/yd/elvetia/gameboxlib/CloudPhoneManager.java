/*
 * Hands out one cloud phone per session ID through a process-wide singleton and wraps it in a
 * DeviceControl. init must run before the apply and query methods, which check the flag it sets.
 * applyCloudDevice tries, in order, a DeviceInfo cached for the session, one rebuilt from a token
 * kept in app config when compatible mode is on, and a fresh one acquired through DeviceManager.
 * applyCloudDeviceWithToken instead builds the device directly from a caller's token.
 * currentDeviceInfo and deviceControl are shared by all of these and describe the last device
 * handed out.
 */
package com.yd.elvetia.gameboxlib;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.yd.elvetia.gameboxlib.impl.AppConfigMgr;
import com.yd.elvetia.gameboxlib.impl.DeviceControlImpl;
import com.yd.elvetia.gameboxlib.impl.DeviceManager;
import com.yd.elvetia.gameboxlib.impl.model.DeviceInfo;
import com.yd.elvetia.gameboxlib.impl.model.DeviceToken;
import com.yd.elvetia.gameboxlib.impl.model.GameInfoInner;
import com.yd.elvetia.gameboxlib.impl.net.DeviceRequest;
import com.yd.elvetia.gameboxlib.impl.net.ServerUrl;
import com.yd.elvetia.gameboxlib.impl.threadpool.DxOptThreadPool;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import elvetia.gamebox.DeviceIdUtils;
import elvetia.gamebox.NetworkUtils;
import elvetia.gamebox.TokenCodec;

public class CloudPhoneManager {
    /**
     * The application context is kept rather than the caller's, so a passed Activity is not held
     * for the life of the singleton.
     */
    private Context appContext;

    /**
     * volatile so the double-checked locking in getInstance never publishes a half-built manager
     * to another thread.
     */
    private static volatile CloudPhoneManager instance;

    /**
     * Set to true once by the first init and never reset; checkInitialized reads it.
     */
    private AtomicBoolean sdkInitialized = new AtomicBoolean(false);

    private DeviceManager deviceManager;

    /**
     * Guards the one-time setup in init, so later init calls only refresh the mode flags and
     * server settings.
     */
    private boolean initDone = false;

    /**
     * Maps a session ID to its device. Entries are added on acquisition and on token restore, and
     * this class never removes them, so a session keeps its device for the life of the process.
     */
    private Map<String, DeviceInfo> deviceInfoCache;

    /**
     * Returned as the live map by getDeviceMockInfo, so callers and the add/remove methods all
     * change the same instance.
     */
    private Map<String, String> deviceMockInfo;

    private DeviceControl deviceControl;

    private DeviceInfo currentDeviceInfo;

    /**
     * Passed to every DeviceControlImpl built here and to acquirePhoneDevice.
     */
    private volatile boolean testMode;

    private String logFilePath;

    /**
     * Holds init's enableCompatible flag. When true, each acquired device is saved as a
     * per-session token and restored from it on a later call.
     */
    private volatile boolean cloudTokenEnabled;

    private CloudPhoneManager(Context context) {
        appContext = context.getApplicationContext();
        deviceManager = new DeviceManager(context);

        deviceMockInfo = new HashMap<>();
        deviceInfoCache = new HashMap<>();
    }

    /**
     * The context is used only by the call that creates the instance; later calls ignore it.
     */
    public static CloudPhoneManager getInstance(Context context) {
        if (instance == null) {
            synchronized (CloudPhoneManager.class) {
                if (instance == null) {
                    instance = new CloudPhoneManager(context);
                }
            }
        }
        return instance;
    }

    private void checkInitialized() {
        if (sdkInitialized.get()) {
            return;
        }
        throw new IllegalStateException("SDK not initialized, please call 'init' method first");
    }

    public void init(String appId, String appSecret, String channel, boolean testMode) {
        init(appId, appSecret, channel, testMode, false);
    }

    /**
     * An empty or null channel falls back to a default. The mode flags and ServerUrl.init are
     * applied on every call, so a second init can switch test mode without repeating the one-time
     * setup.
     */
    public void init(String appId, String appSecret, String channel, boolean testMode, boolean enableCompatible) {
        if (TextUtils.isEmpty(channel)) {
            channel = "bdwm";
        }
        this.testMode = testMode;
        this.cloudTokenEnabled = enableCompatible;

        ServerUrl.init(appId, appSecret, channel, testMode);

        // Enlarging the thread pool and setting the initialized flag happen once, on the first
        // call only.
        if (!initDone) {
            ServerUrl.initLc(channel);

            DxOptThreadPool.getInstance().enlargePoolSize();

            sdkInitialized.set(true);
            initDone = true;
        }
    }

    public void setLogFilePath(String logFilePath) {
        this.logFilePath = logFilePath;
    }

    public String getLogFilePath() {
        return logFilePath;
    }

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
     * Status codes passed to the callback: -1002 when offline, 1000 with a control on success, and
     * -1001, -1003 or -1004 when acquisition fails.
     */
    public void applyCloudDevice(final String sessionID, @NonNull final APICallback<DeviceControl> callback) {
        checkInitialized();
        if (!NetworkUtils.isNetworkConnected(appContext)) {
            callback.onAPICallback(null, -1002);
            return;
        }

        // A cached session, or one restored from its stored token, builds a fresh control, which
        // the check below then returns at once without a new acquisition.
        if (deviceInfoCache.containsKey(sessionID)) {
            currentDeviceInfo = deviceInfoCache.get(sessionID);
            deviceControl = new DeviceControlImpl(appContext, currentDeviceInfo, testMode);
        } else if (cloudTokenEnabled) {
            String cloudToken = AppConfigMgr.getCloudPhoneToken(appContext, sessionID);
            if (!TextUtils.isEmpty(cloudToken)) {
                // 取到本地Token，复原历史实例
                String dxSign = TokenCodec.decode(cloudToken);
                DeviceInfo deviceInfo = new DeviceInfo();
                currentDeviceInfo = deviceInfo;
                deviceInfo.parseCloudJson(dxSign, false);
                deviceInfo.setType(DeviceInfo.DeviceType.PHONE.getType());
                deviceInfoCache.put(sessionID, currentDeviceInfo);
                deviceControl = new DeviceControlImpl(appContext, currentDeviceInfo, testMode);
            }
        }

        // When neither branch above ran, deviceControl still holds whatever an earlier call left.
        // Only a missing or released control leads to a new acquisition.
        if (deviceControl == null || deviceControl.isReleased()) {  // 释放后
            deviceManager.acquirePhoneDevice(testMode, DeviceInfo.DeviceType.PHONE, sessionID, new DeviceManager.DeviceHandleCallback() {
                @Override
                public void onSuccess(DeviceInfo info) {
                    currentDeviceInfo = info;
                    // The saved token is the device's buildJson output, the same form
                    // getDeviceInfoToken returns.
                    if (cloudTokenEnabled) {
                        AppConfigMgr.setCloudPhoneToken(appContext, sessionID, currentDeviceInfo.buildJson());
                    }
                    deviceControl = new DeviceControlImpl(appContext, currentDeviceInfo, testMode);
                    deviceInfoCache.put(sessionID, currentDeviceInfo);
                    callback.onAPICallback(deviceControl, 1000);
                }

                @Override
                public void onFail(int errorCode) {
                    // DeviceManager error 1 maps to -1001, 3 to -1003, and every other code to
                    // -1004.
                    if (errorCode == 1) {
                        callback.onAPICallback(null, -1001);
                    } else if (errorCode == 3) {
                        callback.onAPICallback(null, -1003);
                    } else {
                        callback.onAPICallback(null, -1004);
                    }
                }

                @Override
                public void onQueue(DeviceInfo deviceInfo) {

                }
            });
        } else {
            callback.onAPICallback(deviceControl, 1000);
        }
    }

    /**
     * Builds a device from a caller-supplied token instead of acquiring one. The result does not
     * go into deviceInfoCache and no token is saved.
     */
    public void applyCloudDeviceWithToken(String dxSign, @NonNull final APICallback<DeviceControl> callback) {
        checkInitialized();
        if (!NetworkUtils.isNetworkConnected(appContext)) {
            callback.onAPICallback(null, -1002);
            return;
        }

        final DeviceToken deviceToken = DeviceToken.parsePasToken(dxSign);

        // A live control wins even when the token is unreadable. It is handed back together with
        // -1005 rather than replaced.
        if (deviceControl != null && !deviceControl.isReleased()) {
            callback.onAPICallback(deviceControl, -1005);
            return;
        }

        if (deviceToken == null) {
            callback.onAPICallback(null, -1010);
            return;
        }

        // The device is built and the callback fires inside a task queued with addUiTask, so this
        // method returns before the callback.
        DxOptThreadPool.getInstance().addUiTask(new Runnable() {
            @Override
            public void run() {
                DeviceInfo deviceInfo = new DeviceInfo();
                // The session ID is the URL-encoded ID of this device, not a caller session.
                deviceInfo.setSessionId(URLEncoder.encode(DeviceIdUtils.getDeviceId(appContext)));
                deviceInfo.parseCloudJson(deviceToken.getToken(), true);
                deviceInfo.setType(DeviceInfo.DeviceType.PHONE.getType());
                currentDeviceInfo = deviceInfo;
                deviceControl = new DeviceControlImpl(appContext, new GameInfoInner(), deviceInfo, deviceToken.getToken(), testMode, false, null);
                callback.onAPICallback(deviceControl, 1000);
            }
        });
    }

    /**
     * 查询设备列表
     *
     * @param keyword  关键词
     * @param isOwn    是否仅属于自己
     * @param index    页码
     * @param pageSize 页大小
     */
    public List<DeviceStateInfo> queryDeviceList(String keyword, int isOwn, int index, int pageSize) {
        checkInitialized();
        // The item index becomes a 1-based page by integer division. For example, index 0 with
        // pageSize 10 gives page 1, and index 25 gives 25/10 = 2, so page 3. A pageSize of 0
        // throws ArithmeticException.
        return DeviceRequest.queryDeviceList(appContext, keyword, isOwn, (int) Math.ceil(index / pageSize) + 1, pageSize);
    }

    /**
     * 查询设备列表
     *
     * @param index    分页序号
     * @param pageSize 每页个数
     */
    public List<DeviceStateInfo> queryDeviceList(int index, int pageSize) {
        // Lists the caller's own devices with an empty keyword.
        return queryDeviceList("", 1, index, pageSize);
    }

    public DeviceStateInfo queryDeviceInfo(String pkgName) {
        // Searches with the package name as keyword. Index 1 with page size 10 gives page 1; the
        // first match is returned, or null when the list is empty or null.
        List<DeviceStateInfo> list = queryDeviceList(pkgName, 1, 1, 10);
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * As long as a device was handed out, a released control is replaced by a new one for the same
     * device. Before any device exists, this returns whatever deviceControl holds, possibly null.
     */
    public DeviceControl getDeviceControl() {
        if (currentDeviceInfo != null) {
            if (deviceControl == null || deviceControl.isReleased()) {
                // 已释放，新对象
                deviceControl = new DeviceControlImpl(appContext, currentDeviceInfo, testMode);
            }
        }
        return deviceControl;
    }

    public DeviceInfo getDeviceInfo() {
        return currentDeviceInfo;
    }

    /**
     * Returns an empty string when no device is current, otherwise the device's JSON.
     */
    public String getDeviceInfoToken() {
        if (currentDeviceInfo == null) {
            return "";
        }
        return currentDeviceInfo.buildJson();
    }
}
