/*
 * Checks that playback recovers when its first origin fails, in three ways: the app's selector
 * names a backup manifest that replaces the failing one, a restart answer from the selector
 * reopens the player with a new config, and a DASH manifest listing two BaseURLs moves segment
 * loads to the second. Each test starts from two local servers and a controller taken from a
 * PlayerView laid out in a Robolectric activity. It opens a URL on the failing server, waits
 * through awaitPlaying for real progress, then inspects which server saw which requests. tearDown
 * destroys the controller before closing both servers and resetting the SDK.
 */
package com.branovex.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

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

import java.util.ArrayList;
import java.util.List;

/** Fail over to another origin: the app's external selector for manifests, the internal one for DASH BaseURLs. */
@RunWith(RobolectricTestRunner.class)
public class FailoverTest {

    private LocalServer failing;
    private LocalServer backup;
    private PlayerController controller;
    /**
     * Listener shared with the playback tests; only its errors list is read here, by awaitPlaying.
     */
    private final StreamPlaybackTest.Seen seen = new StreamPlaybackTest.Seen();

    /** An app selector that names the backup manifest, switching as given. */
    private static final class Backup implements ExternalSourceSelector {
        /**
         * Every manifest URL the player reported as failing, in call order; the tests expect
         * exactly one.
         */
        final List<String> failed = new ArrayList<>();
        final SourceData answer;

        Backup(SourceData answer) {
            this.answer = answer;
        }

        @Override
        public SourceData onError(@NonNull String currentManifestUrl, @NonNull Exception e) {
            failed.add(currentManifestUrl);
            // The same answer is returned on every error, so a second failure would point at the
            // backup again.
            return answer;
        }

        @Override
        public PlayerConfig onRestart(@NonNull String currentManifestUrl, @NonNull PlayerConfig newPlayerConfig) {
            // Rebuilds a config from the URL alone, so settings of the old config other than the
            // URL are not carried into the restart; the restart test reads that URL back as the
            // backup's.
            return new PlayerConfig.Builder(currentManifestUrl).get();
        }
    }

    @Before
    public void setUp() throws Exception {
        failing = new LocalServer();
        backup = new LocalServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkTestSupport.initBehindLicence(activity);
        PlayerView view = new PlayerView(activity);
        activity.setContentView(view);
        view.prepareSurface();
        controller = view.getPlayerController();
        controller.addPlayerListener(seen);
    }

    @After
    public void tearDown() {
        controller.destroy();
        failing.close();
        backup.close();
        SdkTestSupport.reset();
    }

    private void awaitPlaying() {
        // Also stops waiting on the first error, so the next assertion reports that error instead
        // of the wait running out.
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing || !seen.errors.isEmpty());
        assertEquals(List.of(), seen.errors);
        // Reaching Playing is not enough: the position must also advance across half a second of
        // idling.
        long position = controller.getPosition();
        Idle.forMs(500);
        assertTrue(controller.getPosition() > position);
    }

    @Test
    public void manifestFailingOnTheFirstOriginPlaysFromTheAppsBackup() {
        // Only the backup serves a manifest; nothing is registered for /a.mpd on the failing
        // server, which makes the first load fail.
        backup.serve("/b.mpd", "application/dash+xml", StreamPlaybackTest.MPD);
        Backup selector = new Backup(new ExternalSourceSelector.SourceData(backup.url("/b.mpd")));
        controller.setExternalSourceSelector(selector);
        controller.open(new PlayerConfig.Builder(failing.url("/a.mpd")).get());
        awaitPlaying();

        assertEquals(List.of(failing.url("/a.mpd")), selector.failed);
        // The backup manifest was fetched exactly once.
        assertEquals(1, backup.count("/b.mpd"));
    }

    @Test
    public void restartAnswerReopensThePlayerOnTheBackup() {
        backup.serve("/b.mpd", "application/dash+xml", StreamPlaybackTest.MPD);
        // With the Restart switch type the answer is applied by reopening the player, so this test
        // checks the controller's current config rather than request counts.
        Backup selector = new Backup(new ExternalSourceSelector.SourceData(ExternalSourceSelector.SwitchType.Restart,
                backup.url("/b.mpd")));
        controller.setExternalSourceSelector(selector);
        controller.open(new PlayerConfig.Builder(failing.url("/a.mpd")).get());
        awaitPlaying();

        assertEquals(List.of(failing.url("/a.mpd")), selector.failed);
        assertEquals(backup.url("/b.mpd"), controller.getPlayerConfig().contentUrl);
    }

    @Test
    public void dashSegmentsFailingOnTheFirstBaseUrlComeFromTheSecond() {
        // Two BaseURL elements are inserted ahead of the first Period, failing origin first, so
        // the player begins there; the failing server serves the manifest itself but nothing under
        // /cdn/.
        String mpd = StreamPlaybackTest.MPD.replace("<Period", "<BaseURL>" + failing.url("/cdn/") + "</BaseURL><BaseURL>"
                + backup.url("/cdn/") + "</BaseURL><Period");
        failing.serve("/a.mpd", "application/dash+xml", mpd);
        backup.serve("/cdn/v1/init.mp4", "video/mp4", "init");
        controller.open(new PlayerConfig.Builder(failing.url("/a.mpd")).get());
        awaitPlaying();

        // After the one failed load, every segment request goes to the second CDN.
        Idle.until(() -> backup.requests.stream().anyMatch(request -> request.path.endsWith(".m4s")));
        // The init segment was tried once on the first origin and not again.
        assertEquals(1, failing.count("/cdn/v1/init.mp4"));
        // No media segment was ever requested from the first origin, so the switch happened at
        // that first failed init load.
        assertTrue(failing.requests.stream().noneMatch(request -> request.path.endsWith(".m4s")));
    }
}
