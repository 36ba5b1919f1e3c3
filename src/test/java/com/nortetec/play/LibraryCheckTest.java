/*
 * Robolectric tests that run PlaySdkManager.init against a local StubApiServer and read result
 * codes from the init listener. A download and load gives 0 and leaves libmci.so in the app's
 * mciSdk directory. A check response whose resultInfo does not match the archive gives 10005 and
 * writes no file. A local library path that does not exist also gives 10005.
 */
package com.nortetec.play;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.nortetec.play.so.HandlerNetworkRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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
    /**
     * The callback may run on another thread. It adds code and message to this blocking queue, and
     * the test thread waits on poll.
     */
    private final LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    private final PlayInitListener listener = new PlayInitListener() {
        @Override
        public void initCallBack(int code, String msg) {
            results.add(new Object[]{code, msg});
        }
    };

    @Before
    public void setUp() throws Exception {
        // A library loaded by an earlier test in this sandbox would skip the check.
        Field loaded = HandlerNetworkRequest.class.getDeclaredField("isLoadSoSuccesses");
        loaded.setAccessible(true);
        // The field is static, hence the null target object.
        loaded.set(null, false);
        // Port 0 asks the system for any free port.
        server = new StubApiServer(0, "stub-app-secret-0123456789", "stubs/server/data.json").start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private int nextCode() throws InterruptedException {
        Object[] result = results.poll(20, TimeUnit.SECONDS);
        // If no callback arrives within 20 seconds, the result is Integer.MIN_VALUE. The assertion
        // then fails with that value instead of the test hanging.
        return result == null ? Integer.MIN_VALUE : (int) result[0];
    }

    @Test
    public void initDownloadsAndLoadsTheLibrary() throws Exception {
        server.setLibrary("target/libmci.so");
        // Drops the last character of url(); the other test appends libmci.zip directly to url(),
        // so what is dropped is the trailing slash.
        String host = server.url().substring(0, server.url().length() - 1);
        PlaySdkManager.init(app, null, 1, false, listener, host, "dc", "sc", true, null);
        assertEquals(0, nextCode());
        // app.getDir creates the directory if needed, so isFile alone shows whether the library
        // was written.
        assertTrue(new File(app.getDir("mciSdk", 0), "libmci.so").isFile());
        // native_setup runs in the loaded library; a stream's parameter sets reach the decoder
        // format with their start codes.
        SWDataSource source = new SWDataSource(1, null);
        Method streamChanged = SWDataSource.class.getDeclaredMethod("_onVideoStreamChanged", int.class, int.class, byte[].class, byte[].class);
        streamChanged.setAccessible(true);
        // SPS 67 42 and PPS 68 3c are passed without start codes, for a 720x1280 stream.
        streamChanged.invoke(source, 720, 1280, new byte[]{0x67, 0x42}, new byte[]{0x68, 0x3c});
        // Index 1 holds the PPS, which must come back as 00 00 00 01 68 3c, the same prefix
        // Util.addH264Heads adds.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x68, 0x3c}, source.getVideoFormat().initializationData.get(1));
        source.release();
    }

    @Test
    public void archiveThatDoesNotMatchTheCheckIsNotLoaded() throws Exception {
        server.setLibrary("target/libmci.so");
        // A second HTTP server on a free loopback port answers every path with a check response
        // whose zipAddress points at the StubApiServer archive.
        HttpServer check = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        check.createContext("/", exchange -> {
            byte[] body = ("{\"resultCode\":0,\"resultInfo\":\"00000000000000000000000000000000\",\"zipAddress\":\""
                    + server.url() + "libmci.zip\"}").getBytes(StandardCharsets.UTF_8);
            // The length given is the body's byte count, which sendResponseHeaders needs.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        check.start();
        try {
            PlaySdkManager.init(app, null, 1, false, listener, "http://127.0.0.1:" + check.getAddress().getPort(), "dc", "sc", true, null);
            assertEquals(10005, nextCode());
            // exists is used rather than isFile, so neither a file nor a directory of that name
            // may be left.
            assertFalse(new File(app.getDir("mciSdk", 0), "libmci.so").exists());
        } finally {
            // stop(0) shuts the server down without waiting, and runs even when an assertion
            // fails.
            check.stop(0);
        }
    }

    @Test
    public void missingLibraryReports10005() throws Exception {
        // The library path names no file and no host is given; init must still report through the
        // listener.
        PlaySdkManager.init(app, "/nonexistent/libmci.so", 1, false, listener, null, "dc", "sc", true, null);
        assertEquals(10005, nextCode());
    }
}
