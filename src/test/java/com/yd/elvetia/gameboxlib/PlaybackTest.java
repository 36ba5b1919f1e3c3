/*
 * Plays DeviceControl sessions into a FrameLayout inside a Robolectric Activity, with
 * StubApiServer answering API calls and the library copied from target/libmci.so doing playback.
 * That library writes what it receives to a temporary log named by the libmci.stub.log system
 * property, so input, sensor, quality and stop checks wait for expected lines in that log.
 * Start-callback codes go into codes, and device error and state codes into states. Tests wait on
 * both lists through waitUntil, which advances the main looper between checks. The last tests skip
 * DeviceControl and drive PlaySdkManager directly with a session built from a cloud phone's token.
 */
package com.yd.elvetia.gameboxlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Point;
import android.os.Environment;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.nortetec.play.HandlerEvent;
import com.nortetec.play.MCISdkView;
import com.nortetec.play.PlayInitListener;
import com.nortetec.play.PlaySdkManager;
import com.nortetec.play.SWDataSourceListener;
import com.nortetec.play.SWPlayer;

import org.json.JSONObject;

import com.yd.elvetia.gameboxlib.impl.net.ServerUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.StubApiServer;

/**
 * DeviceControl sessions from an Activity, against the stand-in server and the stand-in libmci.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The id given to the container layout. startGame receives this id and adds the player's view
     * into that container.
     */
    private static final int CONTAINER_ID = 0x7f0a0001;

    private StubApiServer server;
    private Application app;
    private Activity activity;
    private File stubLog;
    /**
     * Both lists are copy-on-write so callbacks can add to them from other threads while the test
     * thread reads them.
     */
    private final List<Integer> codes = new CopyOnWriteArrayList<>();
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    /**
     * Every code passed to a startGame callback lands here: play waits for 1001, and release
     * checks look for 1011.
     */
    private final APICallback<String> startCallback = new APICallback<String>() {
        @Override
        public void onAPICallback(String result, int code) {
            codes.add(code);
        }
    };
    /**
     * Error codes and state codes share one list, so their relative order survives. The lost-link
     * test relies on this when it compares indexes.
     */
    private final DeviceStateListener stateListener = new DeviceStateListener() {
        @Override
        public void onErrorCodeCallback(int errorCode) {
            states.add(errorCode);
        }

        @Override
        public void onStateCodeCallback(int statCode) {
            states.add(statCode);
        }
    };

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        server = new StubApiServer(0, ApiServerTest.SECRET, "stubs/server/data.json").start();
        System.setProperty(ServerUrl.SERVER_HOST_PROPERTY, server.url());
        // A new log file per test, so lines from an earlier test can't satisfy a waitForLog.
        // tearDown clears the property and deletes the file.
        stubLog = File.createTempFile("libmci", ".log");
        System.setProperty("libmci.stub.log", stubLog.getAbsolutePath());
        // The Activity is taken through its lifecycle before the container is set as its whole
        // content.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(CONTAINER_ID);
        activity.setContentView(container);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(ServerUrl.SERVER_HOST_PROPERTY);
        System.clearProperty("libmci.stub.log");
        stubLog.delete();
    }

    /**
     * Polls the condition, advancing the main looper 100 ms and sleeping 10 ms of real time
     * between checks so that both main-thread callbacks and background threads progress. It fails
     * once 15 seconds of wall-clock time pass with the condition still false, and a condition that
     * holds at once returns without waiting.
     */
    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail(what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    private void waitForLog(final String line) throws Exception {
        // The whole log is reread on every check and matched as a substring, so a prefix such as
        // "stop frames=" matches any count.
        waitUntil("libmci line: " + line, () -> stubLogText().contains(line));
    }

    private String localLibrary() throws Exception {
        // The library is copied into the app's cache directory, replacing any earlier copy. The
        // returned path is what setSoilePath and PlaySdkManager.init receive.
        File copy = new File(app.getCacheDir(), "libmci-play.so");
        Files.copy(new File("target/libmci.so").toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return copy.getAbsolutePath();
    }

    /** Applies a device for the game. */
    private DeviceControl apply(int gid) throws Exception {
        GameBoxManager manager = GameBoxManager.getInstance(app);
        manager.init("app-key", ApiServerTest.SECRET, "", true);
        manager.setSoilePath(localLibrary());
        ApiServerTest.Results<DeviceControl> results = new ApiServerTest.Results<>();
        // Non-queued apply on the new API. Passing stateListener here is what routes the device's
        // state and error codes into states.
        manager.applyCloudDevice(manager.queryGame(gid), false, results, stateListener);
        return results.next(1000);
    }

    /** Plays the control to the first frame. */
    private DeviceControl play(DeviceControl control, boolean isLand) throws Exception {
        // Clearing codes first means the wait below can't be satisfied by 1001 from an earlier
        // session.
        codes.clear();
        control.startGame(null, activity, CONTAINER_ID, 0, isLand, startCallback);
        waitUntil("first frame", () -> codes.contains(1001));
        return control;
    }

    private DeviceControl playGame() throws Exception {
        return play(apply(1), true);
    }

    /** The player's view that the control put into the container. */
    private MCISdkView sdkView() {
        // Relies on the control having added the player's view as the container's first and only
        // child.
        return (MCISdkView) ((FrameLayout) activity.findViewById(CONTAINER_ID)).getChildAt(0);
    }

    private String stubLogText() throws Exception {
        return new String(Files.readAllBytes(stubLog.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void startGamePlaysToTheFirstFrameAndStopGameReleases() throws Exception {
        DeviceControl control = playGame();
        FrameLayout container = activity.findViewById(CONTAINER_ID);
        // While playing, the container holds exactly the player's view, and state 3001 has been
        // reported.
        assertEquals(1, container.getChildCount());
        assertTrue(states.contains(3001));
        assertTrue(server.isBusy("pad-001"));

        control.stopGame();
        waitUntil("release", () -> codes.contains(1011));
        waitUntil("device freed", () -> !server.isBusy("pad-001"));
        assertEquals(0, container.getChildCount());
        assertTrue(control.isReleased());
        // Stopping removes the view and marks the control released, and 1011 is delivered exactly
        // once.
        assertEquals(1, Collections.frequency(codes, 1011));
    }

    @Test
    public void inputReachesTheLibrary() throws Exception {
        DeviceControl control = playGame();
        // One key send shows up as two library lines, with actions 1 and 2, for the same key code.
        control.sendKeyEvent(29);
        waitForLog("key action=1 code=29");
        waitForLog("key action=2 code=29");
        // A gamepad key reaches the library as code 172 and only under action 2.
        control.setGamePadKey(GamePadKey.GAMEPAD_HOME);
        waitForLog("key action=2 code=172");
        control.stopGame();
    }

    @Test
    public void messageComesBackToTheDataListener() throws Exception {
        DeviceControl control = playGame();
        final List<Map<String, String>> received = new CopyOnWriteArrayList<>();
        final List<String> logins = new CopyOnWriteArrayList<>();
        control.registerDataTransferListener(new DeviceControl.DataTransferListener() {
            @Override
            public void onOtherData(Map<String, String> otherInfos) {
            }

            @Override
            public void onReceiveData(Map<String, String> infos) {
                received.add(infos);
            }

            @Override
            public void onSendFailed(int errorCode) {
            }

            @Override
            public void onAutoLogin() {
                logins.add("login");
            }
        });
        Map<String, String> message = new HashMap<>();
        message.put("score", "42");
        control.sendMessageToDevice(message, false);
        waitUntil("message back", () -> !received.isEmpty());
        assertEquals("42", received.get(0).get("score"));
        // The message returns with an added pkg entry equal to game 1's package, the same package
        // ApiServerTest finds for gid 1.
        assertEquals("com.demo.racing", received.get(0).get("pkg"));
        control.stopGame();
    }

    @Test
    public void sensorsReachTheLibraryAndWrongLengthsAreDropped() throws Exception {
        DeviceControl control = playGame();
        // Type 201 with eight values logs only the first two, as longitude and latitude to four
        // decimals.
        control.sendSensorInputData(201, 201, 1.5f, 2.5f, 3f, 4f, 5f, 6f, 7f, 8f);
        waitForLog("location lng=1.5000 lat=2.5000");
        // Type 202 gets two values, and the check below shows no accelerometer line was written
        // for it.
        control.sendSensorInputData(202, 202, 0.1f, 0.2f);
        control.sendSensorInputData(204, 204, 1f, 2f, 3f);
        waitForLog("sensor gyro 1.00 2.00 3.00");
        // Checked only after the later gyro line has appeared, so a line from the 202 call would
        // already have been written if it had been sent.
        assertFalse(stubLogText().contains("accelerometer"));
        // The byte-array form logs its flag and the byte count: three bytes with flag 1, then two
        // bytes with flag 2.
        control.sendSensorInputData(211, 1, new byte[]{1, 2, 3});
        waitForLog("audio flag=1 3 bytes");
        control.sendSensorInputData(199, 2, new byte[]{1, 2});
        waitForLog("video flag=2 2 bytes");
        control.stopGame();
    }

    @Test
    public void qualityComesFromServerAndReachesTheLibrary() throws Exception {
        DeviceControl control = playGame();
        // Game 1's default level is 1 and it has four quality entries. Switching to 3 logs level
        // 3, and setting the first entry logs its 720x1280 size.
        assertEquals(1, control.getDefaultGameLevel());
        assertEquals(4, control.getGameQualityInfos().size());
        control.switchQuality(3);
        waitForLog("video level 3");
        control.setVideoLevel(control.getGameQualityInfos().get(0));
        waitForLog("720x1280");
        control.stopGame();
    }

    @Test
    public void touchAndCloudMouseReachTheLibrary() throws Exception {
        DeviceControl control = apply(1);
        // Cloud mouse is set before play so the display is built with it on. A hover at 10,20 then
        // reaches the library with buttons=24.
        control.setUseCloudMouse(true);
        play(control, true);
        MCISdkView view = sdkView();
        View display = view.getSwDisplay();
        MotionEvent hover = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 10, 20, 0);
        display.dispatchGenericMotionEvent(hover);
        waitForLog("buttons=24");
        control.stopGame();
        // pad-001 is the only free device, so the second apply must wait for both the release and
        // the server's busy flag to clear.
        waitUntil("device freed", () -> control.isReleased() && !server.isBusy("pad-001"));

        DeviceControl plain = play(apply(2), true);
        view = sdkView();
        // Util holds this as a static setting. Turning it off makes the touch below go to the
        // library as a touch.
        com.nortetec.play.Util.setUseMouse(false);
        view.getSwDisplay().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        waitForLog("touch action=0 pointers=1");
        plain.stopGame();
    }

    @Test
    public void releasedInputHandlerDropsAWheelScroll() {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, 3f);
        MotionEvent scroll = MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, new MotionEvent.PointerProperties[]{properties},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0);
        // The handler is released before it is used, and the test passes if a wheel scroll sent to
        // it afterwards throws nothing.
        HandlerEvent events = new HandlerEvent(null, new byte[0], null, null);
        events.release();
        events.handleMouse(scroll, new Point(720, 1280), true);
    }

    @Test
    public void timersCountDownAndStopPlayAtTheRemainingTime() throws Exception {
        DeviceControl control = play(apply(4), true);
        final List<Integer> ticks = new CopyOnWriteArrayList<>();
        // The first tick lies between 0 and 3 seconds, so game 4's time runs out within the wait.
        // The library's stop line shows that play ended at that time.
        control.setTimeCountDownListener(0, new DeviceControl.TimeCountDownListener() {
            @Override
            public void countDown(int countDownTime) {
                ticks.add(countDownTime);
            }
        });
        waitUntil("tick", () -> !ticks.isEmpty());
        assertTrue(ticks.get(0) <= 3 && ticks.get(0) >= 0);
        waitForLog("stop frames=");
        control.stopGame();
    }

    /** Records what a play listener is told; it declines the no-ops timeout. */
    static class Listener implements DeviceControl.PlayListener {
        final List<Integer> timeouts = new CopyOnWriteArrayList<>();
        final List<Integer> pings = new CopyOnWriteArrayList<>();

        @Override
        public boolean onNoOpsTimeout(int type, long time) {
            timeouts.add(type);
            return false;
        }

        @Override
        public void onVideoSizeChanged(int width, int height) {
        }

        @Override
        public void onControlVideo(int eventId, int errorcode) {
        }

        @Override
        public void onPingUpdate(int ping) {
            pings.add(ping);
        }

        @Override
        public void onPlayInfo(String playInfo) {
        }
    }

    @Test
    public void noOpsTimeoutFinishesTheActivityWhenTheListenerDeclines() throws Exception {
        DeviceControl control = apply(1);
        Listener listener = new Listener();
        // Set before play, with 1 for both arguments, so the timeout fires soon after the first
        // frame. The listener is told type 2, and state 8001 is reported.
        control.setNoOpsTimeout(1, 1);
        control.setPlayListener(listener);
        play(control, true);
        waitUntil("no-ops timeout", () -> activity.isFinishing());
        assertEquals(2, (int) listener.timeouts.get(0));
        assertTrue(states.contains(8001));
        control.stopGame();
    }

    @Test
    public void playInfoReachesThePlayListenerAndTheDelayReport() throws Exception {
        DeviceControl control = apply(1);
        Listener listener = new Listener();
        control.setPlayListener(listener);
        play(control, true);
        // Cleared after the first frame so the wait needs a ping reported during play.
        listener.pings.clear();
        waitUntil("ping", () -> !listener.pings.isEmpty());
        control.stopGame();
        // The delay report goes to the server after the stop, so the test polls the server's
        // events for its key.
        waitUntil("delay report", () -> server.getEvents().toString().contains("grdl"));
    }

    @Test
    public void noVideoDataReports8002() throws Exception {
        // A static setting in Util, so the finally block restores 15000 for any later test.
        com.nortetec.play.Util.setNoVideoDataTimeout(1);
        try {
            DeviceControl control = apply(1);
            control.startGame(activity, CONTAINER_ID, startCallback);
            // With the short no-video timeout, both state 8002 and start code 10010 must appear.
            waitUntil("no video", () -> states.contains(8002) && codes.contains(10010));
            control.stopGame();
        } finally {
            com.nortetec.play.Util.setNoVideoDataTimeout(15000);
        }
    }

    @Test
    public void lostControlLinkReportsNetworkClosedThenReconnecting() throws Exception {
        DeviceControl control = playGame();
        // Dropping the control link must report 3004 first and then 3003, which the shared states
        // list lets the test compare.
        server.closeControl();
        waitUntil("network closed, reconnecting", () -> states.contains(3004) && states.contains(3003));
        assertTrue(states.indexOf(3004) < states.indexOf(3003));
        control.stopGame();
    }

    @Test
    public void rotationPauseResumeAndAudioSwitch() throws Exception {
        // Playing with isLand false reports state 30050.
        DeviceControl control = play(apply(1), false);
        waitUntil("portrait state", () -> states.contains(30050));
        control.pause();
        waitForLog("video paused frames=");
        // The frame count at the pause is read from the log. After 500 ms of real time, the resume
        // line must show the same count, so no frames were counted while paused.
        Matcher paused = Pattern.compile("video paused frames=(\\d+)").matcher(stubLogText());
        assertTrue(paused.find());
        long resumeAt = System.currentTimeMillis() + 500;
        waitUntil("paused for a while", () -> System.currentTimeMillis() > resumeAt);
        control.resume();
        waitForLog("av trans 3 frames=" + paused.group(1));
        control.setAudioSwitch(false);
        // setAudioSwitch is reflected in Util's static audio flag. The switch is turned back on
        // before the stop.
        assertFalse(com.nortetec.play.Util.isAudioResume());
        control.setAudioSwitch(true);
        control.stopGame();
    }

    @Test
    public void oldApiCloudPhonePlaysWithoutGameTimesAndStopReleasesThePhone() throws Exception {
        // The library path is set on the game manager even though a phone manager is used, and the
        // phone's playback picks it up from there.
        GameBoxManager.getInstance(app).setSoilePath(localLibrary());
        CloudPhoneManager phones = ApiServerTest.phones(app, false, false);
        ApiServerTest.Results<DeviceControl> results = new ApiServerTest.Results<>();
        phones.applyCloudDevice("pad-001", results);
        DeviceControl control = play(results.next(1000), true);
        // After 300 ms of real time and 2 s of looper time there is still no stop line, so a phone
        // has no game timer.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(stubLogText().contains("stop frames="));
        control.stopGame();
        // The old game disconnect refuses a phone's empty game, so only the phone release frees it.
        waitUntil("release", () -> codes.contains(1011) && !server.isBusy("pad-001"));
    }

    @Test
    public void oldApiCloudPhoneFromAnotherInstancesTokenPlaysAndStopFreesTheDevice() throws Exception {
        CloudPhoneManager phones = ApiServerTest.phones(app, false, false);
        ApiServerTest.Results<DeviceControl> results = new ApiServerTest.Results<>();
        phones.applyCloudDevice("pad-001", results);
        // The token of the first instance's control is taken before the reset, and the device
        // stays held.
        String token = results.next(1000).getDeviceToken();

        // Another app instance gets the token.
        Singletons.reset();
        // The reset cleared the library path, so it is set again before the new manager plays.
        GameBoxManager.getInstance(app).setSoilePath(localLibrary());
        phones = ApiServerTest.phones(app, false, false);
        phones.applyCloudDeviceWithToken(token, results);
        DeviceControl control = play(results.next(1000), true);
        assertEquals(token, control.getDeviceToken());
        // The control made from the token carries the same token, and the phone manager now
        // reports pad-001.
        assertEquals("pad-001", phones.getDeviceInfo().getDeviceId());
        control.stopGame();
        waitUntil("release", () -> codes.contains(1011) && !server.isBusy("pad-001"));
    }

    @Test
    public void gameWithNoTimeLeftStopsAtOnce() throws Exception {
        DeviceControl control = apply(3);
        // Game 3 reaches the library's stop line without any wait for a first frame.
        control.startGame(activity, CONTAINER_ID, startCallback);
        waitForLog("stop frames=");
    }

    @Test
    public void forcePortraitSizesTheDisplayToTheStream() throws Exception {
        DeviceControl control = apply(1);
        // The flag is passed on to Util as a static setting, so the finally block clears it again.
        control.setForcePortrait(true);
        try {
            play(control, true);
            MCISdkView view = sdkView();
            View display = view.getSwDisplay();
            waitUntil("portrait layout", () -> display.getLayoutParams().width > 0);
            // A 720x1280 stream at rotation 0 on a portrait screen: as high as the screen is wide.
            assertEquals(view.getWidth(), display.getLayoutParams().height);
            // The display width is the view's width scaled by 720/1280. For a view 480 wide, the
            // height is 480 and the width is 270.
            assertEquals((int) (view.getWidth() * 720f / 1280f), display.getLayoutParams().width);
            control.stopGame();
            waitUntil("released", control::isReleased);
            // The view left its container with the stop: a late size has nothing to resize.
            view.setVideoSize(1280, 720);
        } finally {
            com.nortetec.play.Util.setForcePortrait(false);
        }
    }

    @Test
    public void openRedLogWritesThePlayersLinesToTheLogFile() throws Exception {
        DeviceControl control = apply(1);
        // With the red log on, the player's lines go to Redfinger/Log under external storage, and
        // that file must contain the stream-start line.
        control.openRedLog(true);
        play(control, true);
        control.stopGame();
        File log = new File(Environment.getExternalStorageDirectory(), "Redfinger/Log");
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("PLAYER_VIDEOSTREAM_START"));
    }

    /** Records the player's first frame. */
    static class FirstFrame extends SWDataSourceListener {
        /**
         * Only widths are kept, and the tests check that the first equals the stream's 720.
         */
        final List<Integer> sizes = new CopyOnWriteArrayList<>();

        @Override
        public void onRenderedFirstFrame(SWPlayer player, int width, int height) {
            sizes.add(width);
        }
    }

    /**
     * One instance serves both plays of a reconnect, so a second first frame makes the size two.
     */
    private final FirstFrame firstFrames = new FirstFrame();

    /** Plays a cloud phone's session with PlaySdkManager itself to the first frame. */
    private PlaySdkManager playWithPlaySdkManager(boolean softDecode) throws Exception {
        ApiServerTest.Results<DeviceControl> results = new ApiServerTest.Results<>();
        CloudPhoneManager phones = ApiServerTest.phones(app, true, false);
        phones.applyCloudDevice("pad-001", results);
        DeviceControl control = results.next(1000);
        final List<Integer> init = new CopyOnWriteArrayList<>();
        // The init callback is checked right after the call, so it must have been called with 0
        // before init returned.
        PlaySdkManager.init(app, localLibrary(), 1, false, new PlayInitListener() {
            @Override
            public void initCallBack(int code, String msg) {
                init.add(code);
            }
        }, null, "dc", "sc", true, null);
        assertEquals(0, (int) init.get(0));

        PlaySdkManager manager = new PlaySdkManager(activity, softDecode);
        MCISdkView view = new MCISdkView(activity);
        ((FrameLayout) activity.findViewById(CONTAINER_ID)).addView(view);
        // The session is the device id, a zero result code, and the control's token parsed as a
        // JSON object.
        JSONObject param = new JSONObject().put("padCode", control.getDeviceId()).put("resultCode", 0)
                .put("resultInfo", new JSONObject(control.getDeviceInfo().getToken()));
        // setParams returns 0 for a usable session, and start then plays to a first frame 720
        // wide.
        assertEquals(0, manager.setParams(param.toString(), "com.demo", 1, 0, view, firstFrames));
        manager.start();
        waitUntil("first frame", () -> !firstFrames.sizes.isEmpty());
        assertEquals(720, (int) firstFrames.sizes.get(0));
        return manager;
    }

    @Test
    public void playSdkManagerPlaysWithHardDecode() throws Exception {
        PlaySdkManager manager = playWithPlaySdkManager(false);
        // Each PlaySdkManager input call writes its own log line: joystick values in order, byte
        // counts for copy and input string, and a touch for the roller event.
        manager.sendJoystickInput(0, 1, 2, 3, 4, 5, 6);
        waitForLog("controller type=0 action=1 buttons=2 x=3 y=4 rx=5 ry=6");
        manager.copyToRemote(new byte[]{1, 2, 3, 4});
        waitForLog("copy to remote 4 bytes");
        manager.sendInputString(new byte[]{65, 66});
        waitForLog("input string 2 bytes");
        manager.sendRoller(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        waitForLog("touch action=0");
        // reConnect stops the stream, which writes the stop line, and then plays again up to a
        // second first frame.
        manager.reConnect();
        waitForLog("stop frames=");
        waitUntil("first frame after reconnecting", () -> firstFrames.sizes.size() == 2);
        manager.stop();
        // After stop, the display no longer takes touches.
        assertFalse(manager.getMCISdkView().getSwDisplay().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
        manager.release();
    }

    @Test
    public void playSdkManagerPlaysWithSoftDecode() throws Exception {
        PlaySdkManager manager = playWithPlaySdkManager(true);
        manager.stop();
        manager.release();
    }

    @Test
    public void setParamsRefusesAnUnparsableSession() throws Exception {
        final List<Integer> disconnects = new CopyOnWriteArrayList<>();
        SWDataSourceListener listener = new SWDataSourceListener() {
            @Override
            public void onDisconnected(int code) {
                disconnects.add(code);
            }
        };
        PlaySdkManager manager = new PlaySdkManager(activity, false);
        // A resultInfo that is not JSON makes setParams return -2 and calls onDisconnected once
        // with PARSE_CONNECT_INFO_FAILED.
        assertEquals(-2, manager.setParams("{\"padCode\":\"p\",\"resultCode\":0,\"resultInfo\":\"not json\"}",
                "com.demo", 1, 0, new MCISdkView(activity), listener));
        assertEquals(Collections.singletonList(PlaySdkManager.PARSE_CONNECT_INFO_FAILED), disconnects);
    }
}
