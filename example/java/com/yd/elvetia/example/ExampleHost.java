package com.yd.elvetia.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.server.StubApiServer;

/**
 * Runs the example with Robolectric as its host, against the stand-in server and libmci: it
 * starts the stand-ins, creates the Activity, lets its loopers run and ends when the example is
 * done.
 *
 *   mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.yd.elvetia.example.ExampleHost
 */
public class ExampleHost {

    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        @Test
        public void run() throws Exception {
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            long end = System.currentTimeMillis() + 60000;
            while (!activity.isDone() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(10);
            }
            if (!activity.isDone()) {
                throw new AssertionError("the example did not finish");
            }
        }
    }

    public static void main(String[] args) throws Exception {
        StubApiServer server = new StubApiServer(0, ExampleActivity.APP_SECRET, "stubs/server/data.json")
                .setLibrary("target/libmci.so").start();
        String url = server.url();
        System.setProperty("gamebox.server.url", url);
        System.setProperty("gamebox.libcheck.url", url.substring(0, url.length() - 1));
        Result result = JUnitCore.runClasses(Host.class);
        server.stop();
        if (!result.wasSuccessful()) {
            System.out.println("example failed: " + result.getFailures());
            System.exit(1);
        }
        System.out.println("example done");
        System.exit(0);
    }
}
