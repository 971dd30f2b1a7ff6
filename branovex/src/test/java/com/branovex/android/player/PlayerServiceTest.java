/*
 * Robolectric tests of PlayerService taking a playing controller into background playback and
 * handing it back. Each test plays the HLS stream from PlayerViewLifecycleDelegateTest on a view's
 * controller, then calls releaseToBackground on the Binder returned by onBind of a created
 * service. Robolectric shadows then show the foreground notification, the started service and
 * whether the service stopped itself. init on another view reclaims the controller, while
 * killBackgroundPlayer or a claimed notification intent ends playback.
 */
package com.branovex.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.branovex.android.SdkTestSupport;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * J25: a bound PlayerService keeps a view's controller playing in the foreground service and
 * hands it back to a view later.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    private LocalServer server;
    private Activity activity;
    private PlayerView view;
    private ServiceController<PlayerService> service;
    private PlayerService.Binder binder;
    /**
     * An empty Notification; the tests only check that the service posts this same instance.
     */
    private final Notification notification = new Notification();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkTestSupport.initBehindLicence(activity);
        server = PlayerViewLifecycleDelegateTest.serveHls(new LocalServer());
        view = new PlayerView(activity);
        activity.setContentView(view);
        service = Robolectric.buildService(PlayerService.class).create();
        // The Binder from onBind is driven directly, without a ServiceConnection.
        binder = (PlayerService.Binder) service.get().onBind(new Intent(activity, PlayerService.class));
    }

    @After
    public void tearDown() {
        server.close();
        SdkTestSupport.reset();
    }

    /**
     * Opens the stream on the view's current controller and waits for Playing.
     */
    private PlayerController playing() {
        PlayerController controller = view.getPlayerController();
        controller.open(new PlayerConfig.Builder(server.url("/master.m3u8")).get());
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing);
        return controller;
    }

    @Test
    public void controllerPlaysOnInTheServiceAndReturnsToAView() {
        PlayerController controller = playing();
        // After the handover the view holds a different controller, while the original keeps
        // playing: its position advances at least 1_900_000 µs over 2 s.
        binder.releaseToBackground(view, 7, notification, true);

        assertTrue(controller.isBackgrounded());
        assertNotSame(controller, view.getPlayerController());
        assertSame(notification, shadowOf(service.get()).getLastForegroundNotification());
        assertEquals(PlayerService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        long before = controller.getPosition();
        Idle.forMs(2000);
        assertEquals(PlayerController.State.Playing, controller.getPlayerState());
        assertTrue(controller.getPosition() >= before + 1_900_000);

        PlayerView other = new PlayerView(activity);
        // init gives the backgrounded controller to the new view, stops the service and clears the
        // foreground notification. A second init returns false because nothing is left in the
        // background.
        assertTrue(binder.init(other));
        assertSame(controller, other.getPlayerController());
        assertFalse(controller.isBackgrounded());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
        assertFalse(binder.init(other));
    }

    @Test
    public void killBackgroundPlayerDestroysTheController() {
        PlayerController controller = playing();
        binder.releaseToBackground(view, 7, notification, false);
        // killBackgroundPlayer leaves the controller Idle and stops the service, so a later init
        // has nothing to claim.
        binder.killBackgroundPlayer(true);
        assertEquals(PlayerController.State.Idle, controller.getPlayerState());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(binder.init(new PlayerView(activity)));
    }

    @Test
    public void notificationIntentClaimedByTheHandlerDisposesThePlayer() {
        PlayerController controller = playing();
        // The handler claims only intents whose action is stop, and its release does nothing.
        binder.releaseToBackground(view, 7, notification, false, new PlayerService.NotificationHandler() {
            @Override
            public boolean onIntent(@NonNull Intent incoming) {
                return "stop".equals(incoming.getAction());
            }

            @Override
            public void release() {
            }
        });
        // An unclaimed intent leaves playback running, while the claimed one disposes the player,
        // which ends in Idle.
        service.withIntent(new Intent("other")).startCommand(0, 1);
        assertEquals(PlayerController.State.Playing, controller.getPlayerState());
        service.withIntent(new Intent("stop")).startCommand(0, 2);
        assertEquals(PlayerController.State.Idle, controller.getPlayerState());
    }
}
