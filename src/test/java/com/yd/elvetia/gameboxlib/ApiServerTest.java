/*
 * Drives GameBoxManager, CloudPhoneManager and the DeviceControl objects they hand out through
 * their public calls, against a StubApiServer started on a new port for every test. Each test
 * checks what the caller gets back and what the server recorded: busy devices, events and mock
 * info. setUp resets the singleton managers and points ServerUrl's host property at the server,
 * and tearDown clears both again so no test reaches another test's server. Asynchronous results
 * arrive through Results, which queues every callback and keeps the main looper running while a
 * test waits for one code. Several tests first take pad-001 with a cloud phone, so the game
 * manager finds no free device and has to queue.
 */
package com.yd.elvetia.gameboxlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.yd.elvetia.gameboxlib.impl.net.ServerUrl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.server.StubApiServer;

/**
 * GameBoxManager, CloudPhoneManager and DeviceControl as an app calls them, against the stand-in
 * API server.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiServerTest {
    /**
     * The same secret goes to the server and to every init call, and PlaybackTest reuses it for
     * its own server.
     */
    static final String SECRET = "stub-app-secret-0123456789";

    private StubApiServer server;
    private Application app;

    /** Collects callback results in order. */
    static class Results<T> implements APICallback<T> {
        /**
         * Each entry is {result, code}. A LinkedBlockingQueue lets callbacks add entries from any
         * thread while the test thread polls them.
         */
        final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();

        @Override
        public void onAPICallback(T result, int code) {
            // The int code is boxed here, and next() unboxes it to compare.
            queue.add(new Object[]{result, code});
        }

        /** Waits for the next result with this code, letting the loopers and the clock run. */
        @SuppressWarnings("unchecked")
        T next(int code) throws InterruptedException {
            // The 15-second limit is wall-clock time, not Robolectric's clock.
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end) {
                // An entry with a different code is taken off and dropped. A test waiting on one
                // code after another must therefore ask for them in the order they arrive.
                Object[] item = queue.poll(50, TimeUnit.MILLISECONDS);
                if (item != null && (int) item[1] == code) {
                    return (T) item[0];
                }
                // Between polls the main looper's clock moves on 500 ms, so callbacks posted to
                // the main thread, including delayed ones, get to run while this thread waits.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            }
            // fail throws, so the return below only satisfies the compiler.
            fail("no callback with code " + code);
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Drops the state the singleton managers held from an earlier test, so each test starts
        // from uninitialised managers.
        Singletons.reset();
        // Port 0 lets the server take any free port, and url() then gives the address to use.
        // data.json holds the games and devices whose counts and names the assertions expect.
        server = new StubApiServer(0, SECRET, "stubs/server/data.json").start();
        // The library finds the server through ServerUrl's host property. tearDown clears it
        // again.
        System.setProperty(ServerUrl.SERVER_HOST_PROPERTY, server.url());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(ServerUrl.SERVER_HOST_PROPERTY);
    }

    private GameBoxManager games(boolean newApi) {
        GameBoxManager manager = GameBoxManager.getInstance(app);
        // newApi picks the API flavour. The paired tests run the same queries on both flavours and
        // expect different answers.
        manager.init("app-key", SECRET, "", newApi);
        return manager;
    }

    /** The cloud phone manager, set up for the stand-in server on the new or the old API. */
    static CloudPhoneManager phones(Application app, boolean newApi, boolean enableCompatible) {
        CloudPhoneManager phones = CloudPhoneManager.getInstance(app);
        phones.init("app-key", SECRET, "", newApi, enableCompatible);
        return phones;
    }

    /** A cloud phone takes the only free device, pad-001. */
    private DeviceControl phoneOnFreeDevice() throws Exception {
        CloudPhoneManager phones = phones(app, true, false);
        Results<DeviceControl> phone = new Results<>();
        // pad-001 is the only free device, so once this call returns, any game apply finds none
        // free.
        phones.applyCloudDevice("pad-001", phone);
        return phone.next(1000);
    }

    @Test
    public void callBeforeInitThrows() {
        try {
            // Any query before init must throw IllegalStateException, so reaching fail means the
            // guard is missing.
            GameBoxManager.getInstance(app).queryGameList(0, 10);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void gameQueriesOnNewApi() {
        GameBoxManager manager = games(true);
        // The first argument is an offset and the second a count. Offset 0, count 2 gives two
        // games, and offset 2, count 2 starts at the third game, Cards, which is gid 3 in the name
        // lookup below.
        assertEquals(2, manager.queryGameList(0, 2).size());
        assertEquals("Cards", manager.queryGameList(2, 2).get(0).name);
        assertEquals("com.demo.puzzle", manager.queryGame(2).pkgName);
        assertEquals(1, manager.queryGames("com.demo.racing").get(0).gid);
        assertEquals(3, manager.queryNameGames("Cards").get(0).gid);
        GameInfo info = new GameInfo();
        info.gid = 1;
        // updateGameInfo fills in the GameInfo it is given: for game 1 the result carries 3600
        // total, and the passed object itself now holds 600 used.
        assertEquals(3600, manager.updateGameInfo(info).totalTime);
        assertEquals(600, info.usedTime);
    }

    @Test
    public void gameQueriesOnOldApi() {
        GameBoxManager manager = games(false);
        // The old API ignores nothing of the page here: offset 0, count 10 returns all four games.
        assertEquals(4, manager.queryGameList(0, 10).size());
        assertEquals("Racing", manager.queryGame(1).name);
        assertEquals(2, manager.queryGames("com.demo.puzzle").get(0).gid);
        // Searching by name yields null on the old API, while the new API found Cards.
        assertNull(manager.queryNameGames("Cards"));
    }

    @Test
    public void applyGivesControlThenRefusesSecondAndReportsLaunch() throws Exception {
        GameBoxManager manager = games(true);
        GameInfo game = manager.queryGame(1);
        // The query has cached the game: the control still carries this caller's user.
        game.userID = "user-1";
        game.uuid = "uuid-1";
        Results<DeviceControl> results = new Results<>();
        manager.applyCloudDevice(game, false, results);
        DeviceControl control = results.next(1000);
        assertEquals("pad-001", control.getDeviceId());
        assertEquals("user-1", control.getGameInfo().getUserID());
        // The quality list has four entries, the same count the old-API test checks directly.
        assertEquals(3, control.getGameQualityInfos().size() - 1);
        assertTrue(server.isBusy("pad-001"));

        // A second apply for the same game, while the first control still holds pad-001, is
        // refused with a null control and -1005.
        manager.applyCloudDevice(game, false, results);
        assertNull(results.next(-1005));

        // The launch is reported to the server in the background, so the test polls the server's
        // event log until an event contains the expected key.
        PlaybackTest.waitUntil("launch event", () -> {
            for (JSONObject event : server.getEvents()) {
                if (event.toString().contains("prpgp")) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void noFreeDeviceWithoutQueueFails() throws Exception {
        phoneOnFreeDevice();

        GameBoxManager manager = games(true);
        Results<DeviceControl> results = new Results<>();
        manager.applyCloudDevice(manager.queryGame(1), false, results);
        // With pad-001 held by the phone and queueing off, the apply delivers a null control with
        // -1001.
        assertNull(results.next(-1001));
    }

    @Test
    public void queueRanksAccelerationsAndDevice() throws Exception {
        DeviceControl phoneControl = phoneOnFreeDevice();

        GameBoxManager manager = games(true);
        GameInfo game = manager.queryGame(1);
        Results<DeviceControl> results = new Results<>();
        manager.applyCloudDevice(game, true, results);
        // With queueing on, the apply returns a control at once with code 1003, whose queue info
        // ranks it third.
        DeviceControl queued = results.next(1003);
        assertEquals(3, queued.getDeviceInfo().getQueueInfo().queueRanking);

        Results<QueueRankInfo> ranks = new Results<>();
        // joinQueue reports ranks on its own callback: 1004 gives rank 2. accelerateQueue gets a
        // null callback, so its 1005 and 1006 ranks arrive on the joinQueue callback.
        assertTrue(manager.joinQueue(game, 0, ranks));
        assertEquals(2, ranks.next(1004).queueRanking);
        manager.accelerateQueue(5, null);
        assertEquals(1, ranks.next(1005).queueRanking);
        assertEquals(1, ranks.next(1006).queueRanking);

        // Registered after the manager, so its 1007 comes once the manager has taken the control.
        Results<QueueRankInfo> afterManager = new Results<>();
        queued.registerQueueCallback(afterManager);
        // Freeing pad-001 lets the queue hand the device to the queued control, which is how its
        // device id becomes pad-001.
        phoneControl.stopGame();
        afterManager.next(1007);
        assertEquals("pad-001", queued.getDeviceId());
        Results<DeviceControl> again = new Results<>();
        // Once the queue has handed out a control, a further apply for the same game is refused
        // with -1005, as in the non-queued case.
        manager.applyCloudDevice(game, true, again);
        again.next(-1005);
    }

    @Test
    public void queueRunsAgainForAnotherGameAfterHandingOutADevice() throws Exception {
        GameBoxManager manager = games(true);
        // Two rounds, for gid 1 and then gid 2, show that the queue starts again for a different
        // game after it has given out pad-001 once.
        for (int gid : new int[]{1, 2}) {
            // Another client holds the only free device until the play is queued.
            server.setBusy("pad-001", true);
            GameInfo game = manager.queryGame(gid);
            Results<DeviceControl> results = new Results<>();
            manager.applyCloudDevice(game, true, results);
            DeviceControl queued = results.next(1003);
            Results<QueueRankInfo> ranks = new Results<>();
            assertTrue(manager.joinQueue(game, 0, ranks));
            ranks.next(1004);
            // Marking pad-001 free on the server is what makes the queue deliver 1007.
            server.setBusy("pad-001", false);
            ranks.next(1007);
            queued.stopGame();
            // The next round marks pad-001 busy again, so it must wait until this release has
            // reached the server.
            PlaybackTest.waitUntil("device freed", () -> !server.isBusy("pad-001"));
        }
    }

    @Test
    public void exitQueueLeavesTheQueue() throws Exception {
        phoneOnFreeDevice();

        GameBoxManager manager = games(true);
        GameInfo game = manager.queryGame(2);
        Results<DeviceControl> results = new Results<>();
        manager.applyCloudDevice(game, true, results);
        results.next(1003);
        Results<QueueRankInfo> ranks = new Results<>();
        manager.joinQueue(game, 0, ranks);
        ranks.next(1004);
        // Leaving the queue is reported as 1008 on the callback passed to joinQueue.
        manager.exitQueue();
        ranks.next(1008);
    }

    @Test
    public void cloudPhoneBySessionThenFromCacheAndDeviceList() throws Exception {
        CloudPhoneManager phones = phones(app, true, false);
        Results<DeviceControl> results = new Results<>();
        phones.applyCloudDevice("pad-001", results);
        DeviceControl control = results.next(1000);
        assertEquals("pad-001", control.getDeviceId());
        // The stop has to reach the server before the second apply, or the cached path below could
        // not be told apart from a busy device.
        control.stopGame();
        PlaybackTest.waitUntil("device freed", () -> !server.isBusy("pad-001"));

        phones.applyCloudDevice("pad-001", results);
        // The second apply for pad-001 comes back with 1000, yet the server does not mark the
        // device busy, so this control comes from the manager's cache and not from a new session.
        DeviceControl cached = results.next(1000);
        assertEquals("pad-001", cached.getDeviceId());
        assertFalse(server.isBusy("pad-001"));

        List<DeviceStateInfo> list = phones.queryDeviceList(0, 10);
        // The device list holds two devices. pad-002 reports padStatus 1, and an unknown id gives
        // null.
        assertEquals(2, list.size());
        assertEquals(1, phones.queryDeviceInfo("pad-002").padStatus);
        assertNull(phones.queryDeviceInfo("pad-404"));
    }

    @Test
    public void oldApiCompatibleCloudPhoneComesBackFromItsStoredTokenWhileTheDeviceIsHeld() throws Exception {
        // Old API with enableCompatible on, the only setup that keeps a token across a reset.
        CloudPhoneManager phones = phones(app, false, true);
        Results<DeviceControl> results = new Results<>();
        phones.applyCloudDevice("pad-001", results);
        // The device is never stopped here, so the server still counts it as held.
        results.next(1000);

        // The app starts again: the device is still held, so it is restored from the stored token.
        Singletons.reset();
        phones = phones(app, false, true);
        phones.applyCloudDevice("pad-001", results);
        DeviceControl restored = results.next(1000);
        assertEquals("pad-001", restored.getDeviceId());
        // The restored control can stop a device that its own manager never applied for.
        restored.stopGame();
        PlaybackTest.waitUntil("device freed", () -> !server.isBusy("pad-001"));
    }

    @Test
    public void unparsableTokenIsRefused() throws Exception {
        CloudPhoneManager phones = phones(app, true, false);
        Results<DeviceControl> results = new Results<>();
        phones.applyCloudDeviceWithToken("not a token", results);
        // A token that can't be parsed is refused with a null control and -1010.
        assertNull(results.next(-1010));
    }

    @Test
    public void oldApiGameMocksDeviceInfoAndReleasesThroughTheGameDisconnect() throws Exception {
        GameBoxManager manager = games(false);
        // The mock pair is registered on the game manager before the apply, so the control it
        // returns carries it.
        manager.addDeviceMockInfo("model", "Pixel");
        Results<DeviceControl> results = new Results<>();
        manager.applyCloudDevice(manager.queryGame(1), results);
        DeviceControl control = results.next(1000);
        // On the old API the game control has four quality entries.
        assertEquals(4, control.getGameQualityInfos().size());
        // mockDeviceInfo sends the registered pairs to the server, which keeps them per device.
        control.mockDeviceInfo();
        JSONObject mock = server.getMockInfo("pad-001");
        assertNotNull(mock);
        assertEquals("Pixel", mock.getString("model"));
        control.stopGame();
        PlaybackTest.waitUntil("device freed", () -> !server.isBusy("pad-001"));
    }

    @Test
    public void oldApiCloudPhoneMocksDeviceInfoFromThePhoneManager() throws Exception {
        // The game manager gets one model and the phone manager another. The assertion below shows
        // that a phone control sends the phone manager's pairs only.
        GameBoxManager.getInstance(app).addDeviceMockInfo("model", "Pixel");
        CloudPhoneManager phones = phones(app, false, false);
        phones.addDeviceMockInfo("model", "Phone X");
        Results<DeviceControl> results = new Results<>();
        phones.applyCloudDevice("pad-001", results);
        results.next(1000).mockDeviceInfo();
        assertEquals("Phone X", server.getMockInfo("pad-001").getString("model"));
    }
}
