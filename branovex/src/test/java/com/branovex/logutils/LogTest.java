/*
 * Checks that the Log wrapper drops messages below the level given to setLogLevel and passes the
 * rest, with an attached throwable's text, to android.util.Log, which the test reads back through
 * Robolectric's ShadowLog.
 */
package com.branovex.logutils;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @After
    public void resetLevel() {
        // The level is set through a static call, so it is put back to VERBOSE after each test to
        // keep WARN from hiding messages in later tests.
        Log.setLogLevel(android.util.Log.VERBOSE);
    }

    @Test
    public void messagesBelowTheLevelAreDropped() {
        Log.setLogLevel(android.util.Log.WARN);
        Log.d("T", "debug");
        Log.i("T", "info");
        Log.w("T", "warn");
        Log.e("T", "error", new IllegalStateException("boom"));

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("T");
        // With WARN set, the debug and info lines are dropped and only warn and error remain, in
        // call order.
        assertEquals(2, logs.size());
        assertEquals(android.util.Log.WARN, logs.get(0).type);
        assertEquals("warn", logs.get(0).msg);
        assertEquals(android.util.Log.ERROR, logs.get(1).type);
        assertEquals(true, logs.get(1).msg.contains("boom"));
    }
}
