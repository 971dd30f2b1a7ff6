package com.branovex.testing;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A player that reaches Playing or Pausing queues its view registration on ViewLoader's background
 * thread. Called before SdkTestSupport.reset(), this waits until the queued registrations have run,
 * so none of them runs after the reset (without a licence loader) and posts a destroy of this
 * test's player into the next test.
 */
public final class ViewRegistrations {

    private ViewRegistrations() {
    }

    public static void awaitQueued() {
        try {
            Field field = Class.forName("com.branovex.android.player.ViewLoader").getDeclaredField("registerExecutorService");
            field.setAccessible(true);
            ((ExecutorService) field.get(null)).submit(() -> { }).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
