package com.nortetec.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.server.StubApiServer;

/**
 * PlaySdkManager.init loading the stand-in libmci, downloaded through the library check.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryCheckTest {
    private StubApiServer server;
    private Application app;
    private final LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    private final PlayInitListener listener = new PlayInitListener() {
        @Override
        public void initCallBack(int code, String msg) {
            results.add(new Object[]{code, msg});
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new StubApiServer(0, "stub-app-secret-0123456789", "stubs/server/data.json").start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private int nextCode() throws InterruptedException {
        Object[] result = results.poll(20, TimeUnit.SECONDS);
        return result == null ? Integer.MIN_VALUE : (int) result[0];
    }

    @Test
    public void initDownloadsAndLoadsTheLibrary() throws Exception {
        server.setLibrary("target/libmci.so");
        String host = server.url().substring(0, server.url().length() - 1);
        PlaySdkManager.init(app, null, 1, false, listener, host, "dc", "sc", true, null);
        assertEquals(0, nextCode());
        assertTrue(new File(app.getDir("mciSdk", 0), "libmci.so").isFile());
        // native_setup runs in the loaded library.
        new SWDataSource(1, null).release();
    }

    @Test
    public void missingLibraryReports10005() throws Exception {
        PlaySdkManager.init(app, "/nonexistent/libmci.so", 1, false, listener, null, "dc", "sc", true, null);
        assertEquals(10005, nextCode());
    }
}
