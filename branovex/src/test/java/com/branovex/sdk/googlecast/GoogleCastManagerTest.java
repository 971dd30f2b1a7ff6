/*
 * Checks that GoogleCastManager turns either a playing PlayerController or an intent-style Bundle
 * into one load call on the current cast session's RemoteMediaClient, and that it reads and
 * switches the receiver's tracks. Every test shares the SessionManager whose current session setUp
 * installs. The receiver's calls list records each call with its method name and arguments, and
 * loaded() pulls the MediaInfo out of the first one. The licensed SDK is started before each test
 * and reset after it.
 */
package com.branovex.sdk.googlecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.branovex.android.SdkTestSupport;
import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Casting the local playback to a Cast receiver (J49). */
@RunWith(RobolectricTestRunner.class)
public class GoogleCastManagerTest {

    /**
     * A fresh manager comes with each test instance, so sessions never carry over between tests.
     */
    private final SessionManager sessionManager = new SessionManager();
    private RemoteMediaClient receiver;

    @Before
    public void setUp() {
        SdkTestSupport.initBehindLicence(RuntimeEnvironment.getApplication());
        CastSession session = new CastSession();
        // Installing the session here lets both startCasting and getCurrentPlayerState reach this
        // session's client.
        sessionManager.setCurrentCastSession(session);
        receiver = session.getRemoteMediaClient();
    }

    @After
    public void tearDown() {
        // Clears the SDK state that initBehindLicence set up, so the next test starts from
        // nothing.
        SdkTestSupport.reset();
    }

    /**
     * Valid only once a load has been recorded as the first call; with no calls the list lookup
     * fails.
     */
    private MediaInfo loaded() {
        return (MediaInfo) receiver.calls.get(0).args.get(0);
    }

    @Test
    public void localPlaybackMovesToTheReceiver() throws Exception {
        // The server is closed by try-with-resources even when an assertion fails.
        try (LocalServer server = new LocalServer()) {
            // Two 4-second segments with an end tag make a finished playlist, which is why a
            // buffered stream type is expected below.
            server.serve("/a.m3u8", "application/vnd.apple.mpegurl",
                    "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\ns0.ts\n#EXTINF:4,\ns1.ts\n#EXT-X-ENDLIST\n");
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            PlayerView view = new PlayerView(activity);
            activity.setContentView(view);
            PlayerController controller = view.getPlayerController();
            controller.open(new PlayerConfig.Builder(server.url("/a.m3u8")).get());
            Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing);
            // After reaching Playing the player runs about 2 seconds more, so the handed-over
            // position should fall in the 2000–2999 ms window checked below.
            Idle.forMs(2000);

            GoogleCastManager.startCasting(controller, sessionManager, null);

            assertEquals("load", receiver.calls.get(0).method);
            assertEquals(server.url("/a.m3u8"), loaded().getContentId());
            // The receiver is told "application/x-mpegurl", not the
            // "application/vnd.apple.mpegurl" the server declares.
            assertEquals("application/x-mpegurl", loaded().getContentType());
            assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, loaded().getStreamType());
            assertFalse(loaded().getCustomData().getBoolean("drmProtected"));
            assertEquals(Boolean.TRUE, receiver.calls.get(0).args.get(1));
            // The third load argument is the start position in milliseconds.
            long positionMs = (Long) receiver.calls.get(0).args.get(2);
            assertTrue(String.valueOf(positionMs), positionMs >= 2000 && positionMs < 3000);
            // Handing playback over leaves the local player pausing rather than playing on.
            Idle.until(() -> controller.getPlayerState() == PlayerController.State.Pausing);
            controller.release();
        }
    }

    @Test
    public void receiverConfigurationCarriesDrmTodaySubtitlesAndTheImaTag() throws Exception {
        Bundle b = new Bundle();
        b.putString("INTENT_URL", "http://127.0.0.1/v.mpd");
        b.putParcelable("INTENT_DRM_CONFIGURATION", new DrmTodayConfiguration.Builder(
                DrmTodayConfiguration.ENVIRONMENT_PRODUCTION, "user", "session", "merchant", "asset", Drm.Widevine).get());
        Bundle ads = new Bundle();
        ads.putString("KEY_PROVIDER_NAME", "IMA");
        ads.putString("KEY_TAG_URL", "http://127.0.0.1/vast.xml");
        b.putBundle("INTENT_ADVERTS_DATA", ads);
        Bundle subtitle = new Bundle();
        subtitle.putString("INTENT_SUBTITLE_LANGUAGE", "de");
        subtitle.putString("INTENT_SUBTITLE_MIME_TYPE", "text/vtt");
        subtitle.putString("INTENT_SUBTITLE_URL", "http://127.0.0.1/de.vtt");
        b.putParcelableArrayList("INTENT_SUBTITLE_BUNDLE_ARRAYLIST", new ArrayList<>(List.of(subtitle)));
        // The position is given in microseconds: 7,000,000 / 1000 reaches the receiver as 7000 ms.
        b.putLong("INTENT_POSITION_TO_PLAY", 7_000_000L);

        GoogleCastManager.startCasting(b, sessionManager, new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC));

        // The DRM, DRMtoday and IMA settings all travel to the receiver inside the media's custom
        // data JSON.
        JSONObject config = loaded().getCustomData();
        // The ".mpd" URL is sent as DASH content.
        assertEquals("application/dash+xml", loaded().getContentType());
        assertTrue(config.getBoolean("drmProtected"));
        assertEquals("PRODUCTION", config.getJSONObject("drmtoday").getString("environment"));
        assertEquals("user", config.getJSONObject("drmtoday").getString("userId"));
        assertEquals("asset", config.getJSONObject("drmtoday").getString("assetId"));
        assertEquals("http://127.0.0.1/vast.xml",
                config.getJSONObject("chromecast").getJSONObject("clpp_ima").getString("adTagUrl"));
        // The single subtitle bundle becomes the first media track, a text track pointing at the
        // VTT URL.
        MediaTrack track = loaded().getMediaTracks().get(0);
        assertEquals(MediaTrack.TYPE_TEXT, track.getType());
        assertEquals("http://127.0.0.1/de.vtt", track.getContentId());
        assertEquals(7000L, receiver.calls.get(0).args.get(2));
    }

    @Test
    public void streamDurationReachesTheReceiverInMilliseconds() {
        Bundle b = new Bundle();
        b.putString("INTENT_URL", "http://127.0.0.1/v.mpd");
        // Duration uses the same unit: 60,000,000 / 1000 gives 60,000 ms.
        b.putLong(GoogleCastManager.INTENT_STREAM_DURATION, 60_000_000L);
        GoogleCastManager.startCasting(b, sessionManager, null);
        assertEquals(60_000L, loaded().getStreamDuration());
    }

    @Test
    public void otherDrmsAreNamedForTheReceiverAndAMissingUrlLoadsNothing() throws Exception {
        Bundle b = new Bundle();
        b.putString("INTENT_URL", "http://127.0.0.1/v.mpd");
        // A plain DrmConfiguration with PlayReady puts its licence URL under the system's
        // reverse-domain name in the "drm" object.
        b.putParcelable("INTENT_DRM_CONFIGURATION", new DrmConfiguration("http://127.0.0.1/lic", false, Drm.Playready));
        GoogleCastManager.startCasting(b, sessionManager, null);
        assertEquals("http://127.0.0.1/lic",
                loaded().getCustomData().getJSONObject("drm").getString("com.microsoft.playready"));

        // A Bundle without INTENT_URL loads nothing, so the call count stays at the single earlier
        // load.
        GoogleCastManager.startCasting(new Bundle(), sessionManager, null);
        assertEquals(1, receiver.calls.size());
    }

    @Test
    public void remoteTracksAreReadAndSwitched() throws Exception {
        // Ids 1 and 2 are audio, 3 is text and 4 is video, with its size given in custom data.
        List<MediaTrack> tracks = List.of(
                new MediaTrack.Builder(1, MediaTrack.TYPE_AUDIO).setLanguage("en").build(),
                new MediaTrack.Builder(2, MediaTrack.TYPE_AUDIO).setLanguage("fr").build(),
                new MediaTrack.Builder(3, MediaTrack.TYPE_TEXT).setLanguage("de").build(),
                new MediaTrack.Builder(4, MediaTrack.TYPE_VIDEO)
                        .setCustomData(new JSONObject("{\"bandwidth\":800000,\"width\":640,\"height\":360}")).build());
        receiver.load(new MediaInfo.Builder("http://127.0.0.1/v.mpd").setMediaTracks(tracks).build(), true, 0);
        // Activating ids 1 and 4 makes English the current audio and the 640×360 entry the current
        // video quality.
        receiver.setActiveMediaTracks(new long[]{1, 4});

        RemotePlayerState state = GoogleCastManager.getCurrentPlayerState(sessionManager);
        assertEquals("en", state.getAudioTrack().getLanguage());
        assertEquals(640, state.getVideoQuality().getWidth());

        GoogleCastManager.selectAudioTrack(sessionManager, state, state.getAudioTracks().get(1));
        // State is read again because the audio switch changed the active track set.
        GoogleCastManager.selectSubtitleTrack(sessionManager, GoogleCastManager.getCurrentPlayerState(sessionManager),
                state.getSubtitleTracks().get(0));

        RemoteMediaClient.Call last = receiver.calls.get(receiver.calls.size() - 1);
        // Video 4 stays active, audio 1 is replaced by 2, and subtitle 3 is added.
        assertEquals("setActiveMediaTracks[[4, 2, 3]]", last.toString());
    }
}
