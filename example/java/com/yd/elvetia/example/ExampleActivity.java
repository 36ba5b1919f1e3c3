/*
 * A background thread sets up the game manager, lists the games and applies a device for the first
 * one. Each device control then goes through play, which moves to the next stage only when
 * startGame reports code 1011. The game stage hands over to playCloudPhone, and the cloud phone
 * stage in turn sets the volatile done flag, the only state a host reads through isDone. startGame
 * is posted to the UI thread because it is given the Activity and the id of its container view.
 */
package com.yd.elvetia.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.yd.elvetia.gameboxlib.APICallback;
import com.yd.elvetia.gameboxlib.CloudPhoneManager;
import com.yd.elvetia.gameboxlib.DeviceControl;
import com.yd.elvetia.gameboxlib.GameBoxManager;
import com.yd.elvetia.gameboxlib.GameInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Example: lists the games, applies a device for the first one, plays it in this Activity's
 * container, sends a key and a message, and stops; then one cloud phone session the same way.
 * Each callback's code and result is printed.
 */
public class ExampleActivity extends Activity {
    /**
     * Id set on the FrameLayout in onCreate; play passes the same id to startGame, so the control
     * is told to use that container.
     */
    private static final int CONTAINER_ID = 0x7f0a0001;
    static final String APP_KEY = "example-app-key";
    static final String APP_SECRET = "stub-app-secret-0123456789";

    /**
     * Written only at the end of the cloud phone stage by a callback thread and read by another
     * thread through isDone, hence volatile.
     */
    private volatile boolean done = false;

    public boolean isDone() {
        return done;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        setContentView(container);
        // Queries are network calls: they run off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                GameBoxManager games = GameBoxManager.getInstance(ExampleActivity.this);
                games.init(APP_KEY, APP_SECRET, "example", true);
                // The code below needs at least one game: list.get(0) throws on an empty list, and
                // this thread then ends without reaching play.
                List<GameInfo> list = games.queryGameList(0, 10);
                for (GameInfo game : list) {
                    print("game", game.gid + " " + game.name + " " + game.pkgName);
                }
                // The cloud phone stage is reached only through the next runnable, after this
                // game's startGame reports 1011.
                games.applyCloudDevice(list.get(0), new APICallback<DeviceControl>() {
                    @Override
                    public void onAPICallback(DeviceControl control, int code) {
                        print("applyCloudDevice", code + " " + (control == null ? null : control.getDeviceId()));
                        play(control, new Runnable() {
                            @Override
                            public void run() {
                                playCloudPhone();
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on whichever thread delivers the game stage's 1011 callback, and sets up the cloud
     * phone manager with the same key and secret.
     */
    private void playCloudPhone() {
        CloudPhoneManager phones = CloudPhoneManager.getInstance(this);
        phones.init(APP_KEY, APP_SECRET, "example", true);
        phones.applyCloudDevice("pad-001", new APICallback<DeviceControl>() {
            @Override
            public void onAPICallback(DeviceControl control, int code) {
                print("cloud phone applyCloudDevice", code + " " + (control == null ? null : control.getDeviceId()));
                play(control, new Runnable() {
                    @Override
                    public void run() {
                        done = true;
                    }
                });
            }
        });
    }

    /** Starts the control, sends a key and a message at the first frame, and stops at the answer. */
    private void play(final DeviceControl control, final Runnable next) {
        // The listener is registered before startGame so that a reply to the message sent at code
        // 1001 is caught. Any received data stops the game, and the run moves on only if a 1011
        // code follows.
        control.registerDataTransferListener(new DeviceControl.DataTransferListener() {
            @Override
            public void onOtherData(Map<String, String> otherInfos) {
                print("onOtherData", String.valueOf(otherInfos));
            }

            @Override
            public void onReceiveData(Map<String, String> infos) {
                print("onReceiveData", String.valueOf(infos));
                control.stopGame();
            }

            @Override
            public void onSendFailed(int errorCode) {
                print("onSendFailed", String.valueOf(errorCode));
            }

            @Override
            public void onAutoLogin() {
                print("onAutoLogin", "");
            }
        });
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                control.startGame(ExampleActivity.this, CONTAINER_ID, new APICallback<String>() {
                    @Override
                    public void onAPICallback(String result, int code) {
                        print("startGame", code + " " + result);
                        // On 1001 it sends Enter and a one-entry map; on 1011 it runs next; any
                        // other code is only printed.
                        if (code == 1001) {
                            control.sendKeyEvent(KeyEvent.KEYCODE_ENTER);
                            control.sendMessageToDevice(Collections.singletonMap("hello", "device"), false);
                        } else if (code == 1011) {
                            next.run();
                        }
                    }
                });
            }
        });
    }

    /**
     * Everything goes to standard output with an "example: " prefix, so a plain JVM host such as
     * ExampleHost shows it on its console.
     */
    private static void print(String what, String result) {
        System.out.println("example: " + what + ": " + result);
    }
}
