package com.yd.elvetia.gameboxlib;

import com.yd.elvetia.gameboxlib.impl.queue.QueueManager;

import java.lang.reflect.Field;

/**
 * The SDK's singletons outlive a test inside Robolectric's sandbox: each test starts with new ones.
 */
public final class Singletons {
    private Singletons() {
    }

    public static void reset() {
        clear(GameBoxManager.class, "instance");
        clear(CloudPhoneManager.class, "instance");
        clear(QueueManager.class, "sQueueManager");
    }

    private static void clear(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
