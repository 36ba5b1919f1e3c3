package com.yd.elvetia.gameboxlib.impl.threadpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DxOptThreadPoolTest {

    @Test
    public void waitingUiTaskRunsBeforeEarlierBackgroundTask() throws Exception {
        DxOptThreadPool pool = DxOptThreadPool.getInstance();
        pool.enlargePoolSize();
        final int threads = 4;
        final CountDownLatch busy = new CountDownLatch(threads);
        final List<CountDownLatch> releases = new ArrayList<>();
        for (int i = 0; i < threads; i++) {
            final CountDownLatch release = new CountDownLatch(1);
            releases.add(release);
            pool.addBkgTask(new Runnable() {
                @Override
                public void run() {
                    busy.countDown();
                    try {
                        release.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                    }
                }
            });
        }
        assertTrue(busy.await(5, TimeUnit.SECONDS));

        final List<String> order = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch ran = new CountDownLatch(2);
        pool.addBkgTask(new Runnable() {
            @Override
            public void run() {
                order.add("background");
                ran.countDown();
            }
        });
        pool.addUiTask(new Runnable() {
            @Override
            public void run() {
                order.add("ui");
                ran.countDown();
            }
        });
        // One thread frees up: it takes the UI task although the background task was queued first.
        releases.get(0).countDown();
        Thread.sleep(200);
        for (CountDownLatch release : releases) {
            release.countDown();
        }
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("ui", "background"), order);
    }
}
