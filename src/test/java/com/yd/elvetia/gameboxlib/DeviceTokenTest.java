package com.yd.elvetia.gameboxlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.yd.elvetia.gameboxlib.impl.AppConfigMgr;
import com.yd.elvetia.gameboxlib.impl.DeviceControlImpl;
import com.yd.elvetia.gameboxlib.impl.model.DeviceInfo;
import com.yd.elvetia.gameboxlib.impl.model.GameInfoInner;
import com.yd.elvetia.gameboxlib.impl.net.DeviceRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import elvetia.gamebox.TokenCodec;

@RunWith(RobolectricTestRunner.class)
public class DeviceTokenTest {

    @Before
    public void setUp() {
        Singletons.reset();
    }

    private static DeviceInfo connectedDevice(String padCode) throws Exception {
        JSONObject data = new JSONObject("{\"connectInfo\":{\"padCode\":\"" + padCode + "\",\"groupId\":3,"
                + "\"deviceToken\":\"{\\\"controlIp\\\":\\\"127.0.0.1\\\",\\\"controlPort\\\":9000}\"}}");
        return DeviceRequest.parseDeviceInfo(data, false);
    }

    @Test
    public void deviceTokenRestoresTheSameDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GameInfoInner game = new GameInfoInner();
        game.setGid(7);
        DeviceControl control = new DeviceControlImpl(app, game, connectedDevice("pad-7"), null, true, false, null);

        CloudPhoneManager manager = CloudPhoneManager.getInstance(app);
        manager.init("key", "secret-secret-secret-1234", "", true);
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<DeviceControl> restored = new AtomicReference<>();
        final AtomicInteger code = new AtomicInteger();
        manager.applyCloudDeviceWithToken(control.getDeviceToken(), new APICallback<DeviceControl>() {
            @Override
            public void onAPICallback(DeviceControl result, int resultCode) {
                restored.set(result);
                code.set(resultCode);
                done.countDown();
            }
        });
        done.await(5, TimeUnit.SECONDS);

        assertEquals(1000, code.get());
        assertEquals("pad-7", restored.get().getDeviceId());
        JSONObject token = new JSONObject(restored.get().getDeviceInfo().getToken());
        assertEquals(9000, token.getInt("controlPort"));
        assertNotNull(token.getString("sessionId"));
    }

    @Test
    public void unparsableTokenIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        CloudPhoneManager manager = CloudPhoneManager.getInstance(app);
        manager.init("key", "secret-secret-secret-1234", "", true);
        final AtomicInteger code = new AtomicInteger();
        manager.applyCloudDeviceWithToken("not a token", new APICallback<DeviceControl>() {
            @Override
            public void onAPICallback(DeviceControl result, int resultCode) {
                code.set(resultCode);
            }
        });
        assertEquals(-1010, code.get());
    }

    @Test
    public void storedCloudPhoneTokenComesBackDecoded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertNull(AppConfigMgr.getCloudPhoneToken(app, "session-1"));
        String json = connectedDevice("pad-9").buildJson();
        AppConfigMgr.setCloudPhoneToken(app, "session-1", json);
        shadowOf(Looper.getMainLooper()).idle();

        DeviceInfo info = new DeviceInfo();
        info.parseCloudJson(TokenCodec.decode(AppConfigMgr.getCloudPhoneToken(app, "session-1")), false);
        assertEquals("pad-9", info.getDeviceId());
    }
}
