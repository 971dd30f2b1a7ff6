/*
 * Tests PlayerSDK's start-up contract using plugins that record their register and init calls. The
 * tests show that register runs at once, init runs only after the licence step, and a failed init
 * is rethrown by waitForInitialization and wrapped by getContext. Further tests cover dropping a
 * second plugin of the same class and mapping one SDK log level onto both the SDK logger and the
 * engine logger. tearDown resets PlayerSDK and both log levels, so each test starts clean.
 */
package com.branovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Log;

import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.testing.Idle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlayerSDKTest {

    /** Records its register and init calls. */
    static class RecordingPlugin extends Plugin {
        /**
         * Counts register calls; registration happens inside PlayerSDK.register.
         */
        int registered;
        /**
         * Stays null until init runs, which shows whether the post-licence step was reached.
         */
        Context initContext;

        @Override
        protected void register() {
            registered++;
        }

        @Override
        public void init(Context context) {
            initContext = context;
        }
    }

    /**
     * A class of its own, so the same-class rule does not mix it up with another test's plugin.
     */
    static class FailedInitPlugin extends RecordingPlugin {
    }

    static class LicencedPlugin extends RecordingPlugin {
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Drops the test plugins and restores PlayerSDK's settings; the next two lines undo the
        // log levels that logLevelIsMappedOntoTheEngineAndTheSdkLogger changes.
        SdkTestSupport.reset();
        com.branovex.logutils.Log.setLogLevel(Log.VERBOSE);
        com.branovex.media3.common.util.Log.setLogLevel(0);
    }

    @Test
    public void initWithoutNativeLibrariesEndsInTheInitError() {
        FailedInitPlugin plugin = new FailedInitPlugin();
        PlayerSDK.register(plugin);

        // Runs the real init. Under Robolectric its native licence check cannot load, so init ends
        // in an error.
        PlayerSDK.init(context, "licence-code");

        Throwable error = null;
        try {
            // waitForInitialization rethrows the init error itself, an UnsatisfiedLinkError.
            PlayerSDK.waitForInitialization();
            fail("init passed without the native licence check");
        } catch (Throwable t) {
            error = t;
        }
        assertTrue(String.valueOf(error), error instanceof UnsatisfiedLinkError);
        try {
            // After a failed init, getContext throws a RuntimeException whose cause is that same
            // error instance.
            PlayerSDK.getContext();
            fail("getContext after a failed init");
        } catch (RuntimeException e) {
            assertSame(error, e.getCause());
        }
        // Gives a late plugin init time to run. The plugin was registered once and its init never
        // ran.
        Idle.forMs(100);
        assertEquals(1, plugin.registered);
        assertNull(plugin.initContext);
    }

    @Test
    public void pluginsGetInitAfterTheLicenceStep() throws Throwable {
        LicencedPlugin plugin = new LicencedPlugin();
        PlayerSDK.register(plugin);
        // register calls the plugin's register at once, before any init.
        assertEquals(1, plugin.registered);
        assertNull(plugin.initContext);

        SdkTestSupport.initBehindLicence(context);

        // Plugins get the context passed to init, which is the one getContext returns. getPlugin
        // finds a plugin by its class.
        PlayerSDK.waitForInitialization();
        assertSame(context, plugin.initContext);
        assertSame(context, PlayerSDK.getContext());
        assertSame(plugin, PlayerSDK.getPlugin(LicencedPlugin.class));
    }

    @Test
    public void waitWithoutInitThrowsTheInitError() {
        try {
            // With no init at all, the thrown error is a BranovexPlayerException of type
            // TYPE_SDK_INIT_ERROR.
            PlayerSDK.waitForInitialization();
            fail();
        } catch (Throwable t) {
            assertEquals(BranovexPlayerException.TYPE_SDK_INIT_ERROR, ((BranovexPlayerException) t).getType());
        }
    }

    @Test
    public void aSecondPluginOfTheSameClassIsDropped() {
        RecordingPlugin first = new RecordingPlugin();
        RecordingPlugin second = new RecordingPlugin();
        PlayerSDK.register(first);
        // Registering a second plugin of a class already registered is ignored: getPlugin returns
        // the first one, and register never runs on the second.
        PlayerSDK.register(second);

        assertSame(first, PlayerSDK.getPlugin(RecordingPlugin.class));
        assertEquals(0, second.registered);
    }

    @Test
    public void logLevelIsMappedOntoTheEngineAndTheSdkLogger() {
        // At level 5 the engine level becomes 2, and the SDK logger drops info but keeps warn: one
        // log entry for the tag.
        PlayerSDK.setSdkLogLevel(5);
        assertEquals(2, com.branovex.media3.common.util.Log.getLogLevel());
        com.branovex.logutils.Log.i("L", "info");
        com.branovex.logutils.Log.w("L", "warn");
        assertEquals(1, ShadowLog.getLogsForTag("L").size());

        // Level 3 sets the engine level to 0; levels 7 and 9 both set it to Integer.MAX_VALUE.
        PlayerSDK.setSdkLogLevel(3);
        assertEquals(0, com.branovex.media3.common.util.Log.getLogLevel());
        PlayerSDK.setSdkLogLevel(7);
        assertEquals(Integer.MAX_VALUE, com.branovex.media3.common.util.Log.getLogLevel());

        PlayerSDK.setSdkLogLevel(9);
        assertEquals(Integer.MAX_VALUE, com.branovex.media3.common.util.Log.getLogLevel());
        // At level 9 even errors are dropped, so the tag still has its one earlier entry.
        com.branovex.logutils.Log.e("L", "error");
        assertEquals(1, ShadowLog.getLogsForTag("L").size());
    }
}
