/*
 * Tests check PlayerView360 from the 360 plugin: with the plugin registered, it hosts a stereo
 * GvrView whose close button reaches the app listener and plays a DASH stream flagged as 360.
 * Removing the surface detaches and shuts down the GvrView. With the plugin's registration flag
 * cleared, preparing the surface throws.
 */
package com.branovex.sdk.threesixty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkTestSupport;
import com.branovex.android.player.PlayerController;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;
import com.branovex.testing.Streams;
import com.google.vr.sdk.base.GvrView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerView360Test {
    /**
     * Built as a field, so each test gets a fresh, resumed activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        SdkTestSupport.reset();
    }

    @Test
    public void view360PlaysInAStereoVrViewWithACloseButton() throws Exception {
        // The plugin is registered before the SDK is initialised.
        PlayerSDK.register(new ThreesixtyPlugin());
        SdkTestSupport.initBehindLicence(activity);
        // try-with-resources closes the server even if an assertion fails.
        try (LocalServer server = new LocalServer().serve("/a.mpd", "application/dash+xml", Streams.DASH_VOD)) {
            PlayerView360 view = new PlayerView360(activity);
            activity.setContentView(view);
            view.setStereoModeEnabled(true);
            // A one-element array lets the lambda increment a counter from an effectively final
            // local.
            int[] closed = {0};
            view.setOnCloseButtonClickListener(() -> closed[0]++);
            // Stereo mode is set before the surface is prepared; the GvrView checked below comes
            // from this call.
            view.prepareSurface();

            GvrView gvrView = view.getGvrView();
            assertSame(view, gvrView.getParent());
            assertTrue(gvrView.getStereoModeEnabled());
            // Runs the GvrView's close listener directly to stand for a click, which should raise
            // the counter to 1.
            gvrView.onCloseButtonListener.run();
            assertEquals(1, closed[0]);

            PlayerController controller = view.getPlayerController();
            Bundle bundle = new Bundle();
            bundle.putString("INTENT_URL", server.url("/a.mpd"));
            // This flag marks the content as 360 for the controller.
            bundle.putBoolean("INTENT_THREESIXTY", true);
            controller.open(bundle);
            Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing);

            view.removeSurface();
            assertNull(gvrView.getParent());
            assertTrue(gvrView.isShutdown);
            // The controller is destroyed inside the try, before the server closes.
            controller.destroy();
        }
    }

    @Test
    public void surfaceIsRefusedWhileThePluginIsNotRegistered() {
        ThreesixtyPlugin.REGISTERED = false;
        SdkTestSupport.initBehindLicence(activity);
        PlayerView360 view = new PlayerView360(activity);
        // The assertion passes for RuntimeException or any subclass.
        assertThrows(RuntimeException.class, view::prepareSurface);
    }
}
