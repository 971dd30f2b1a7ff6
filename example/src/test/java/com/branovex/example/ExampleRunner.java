package com.branovex.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Starts the example app under Robolectric, the Android host on these machines, with the URL given
 * as -Durl=..., lets it run for a few seconds and prints what the SDK reported. Not a test: the
 * README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        String url = System.getProperty("url");
        Intent intent = new Intent().putExtra(ExampleActivity.EXTRA_URL, url == null || url.isEmpty() ? null : url);
        ActivityController<ExampleActivity> activity =
                Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        activity.pause().stop().destroy();
    }
}
