/*
 * Plays a DRM-protected DASH manifest through the controller and checks the licence traffic that a
 * LocalServer records. mpd builds the manifest with a Widevine pssh carrying WV_HEADER and an
 * optional manifest licence URL. setUp serves that manifest at /a.mpd, attaches the view to an
 * activity, and records DRM events and all errors. The tests cover DrmTodayConfiguration requests
 * for the Widevine, Playready and Wiseplay schemes, a refused licence, plain licence servers, the
 * licence URL taken from the manifest, and an offline licence that is stored, used and removed.
 * Tests for Playready and Wiseplay add their scheme to the probed schemes and probe again;
 * tearDown undoes both steps.
 */
package com.branovex.android.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkTestSupport;
import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmEventListener;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmUtils;
import com.branovex.android.drm.SharedPreferencesKeyStore;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.exceptions.DownloadException;
import com.branovex.media3.extractor.mp4.PsshAtomUtil;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * DRM playback with the stand-in CDM (no crypto): licence requests reach a licence server on
 * 127.0.0.1, its answers become the session's keys.
 */
@RunWith(RobolectricTestRunner.class)
public class DrmPlaybackTest {

    /**
     * System IDs under which the pssh boxes of each scheme are written and parsed back in the
     * request checks.
     */
    static final UUID WIDEVINE = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
    static final UUID PLAYREADY = UUID.fromString("9a04f079-9840-4286-ab92-e65be0885f95");
    static final UUID WISEPLAY = UUID.fromString("3d5e6d35-9b9a-41e8-b843-dd3c6e72c42c");
    /**
     * The key ID that the manifest declares as default_KID and that WV_HEADER carries; the
     * scheme-specific checks compare their parsed key IDs with it.
     */
    static final UUID KID = UUID.fromString("10000000-1000-1000-1000-100000000001");
    /**
     * The path under server.url("/lic") where the Widevine DrmTodayConfiguration request arrives,
     * as the first test shows.
     */
    static final String WV_PATH = "/lic/license-proxy-widevine/cenc/";

    /** The Widevine header of the content, as a packager writes it into the pssh box. */
    static final byte[] WV_HEADER = DrmUtils.generateWidvineCencHeader(KID, new byte[] {7}, "provider", "");

    /** A DASH manifest whose video is protected with KID; Widevine pssh only. */
    static String mpd(String laurl) {
        // cenc:pssh holds a complete pssh box, so the Widevine header is wrapped in a box before
        // Base64 encoding.
        String pssh = Base64.encodeToString(PsshAtomUtil.buildPsshAtom(WIDEVINE, WV_HEADER), Base64.NO_WRAP);
        // A non-null laurl becomes a dashif:Laurl element inside the Widevine ContentProtection;
        // the manifest licence URL test depends on it.
        return "<?xml version=\"1.0\"?>\n"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" xmlns:cenc=\"urn:mpeg:cenc:2013\""
            + " xmlns:dashif=\"https://dashif.org/CPS\" type=\"static\""
            + " mediaPresentationDuration=\"PT30S\" minBufferTime=\"PT2S\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\">\n"
            + " <Period id=\"p0\" start=\"PT0S\">\n"
            + "  <AdaptationSet id=\"1\" contentType=\"video\" mimeType=\"video/mp4\">\n"
            + "   <ContentProtection schemeIdUri=\"urn:mpeg:dash:mp4protection:2011\" value=\"cenc\" cenc:default_KID=\"" + KID + "\"/>\n"
            + "   <ContentProtection schemeIdUri=\"urn:uuid:" + WIDEVINE + "\"><cenc:pssh>" + pssh + "</cenc:pssh>"
            + (laurl != null ? "<dashif:Laurl>" + laurl + "</dashif:Laurl>" : "") + "</ContentProtection>\n"
            + "   <SegmentTemplate timescale=\"1000\" duration=\"2000\" initialization=\"$RepresentationID$/init.mp4\""
            + " media=\"$RepresentationID$/$Number$.m4s\" startNumber=\"1\"/>\n"
            + "   <Representation id=\"v1\" bandwidth=\"500000\" width=\"640\" height=\"360\" codecs=\"avc1.4d401e\"/>\n"
            + "  </AdaptationSet>\n"
            + " </Period>\n"
            + "</MPD>\n";
    }

    /**
     * Builds the JSON answer for the Widevine path: a license field holding the UTF-8 bytes of the
     * licence in Base64.
     */
    static String drmTodayLicence(String licence) {
        return "{\"license\":\"" + Base64.encodeToString(licence.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "\"}";
    }

    final List<String> drmEvents = new ArrayList<>();
    final List<BranovexPlayerException> errors = new ArrayList<>();
    LocalServer server;
    PlayerController controller;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkTestSupport.initBehindLicence(activity);
        server = new LocalServer();
        server.serve("/a.mpd", "application/dash+xml", mpd(null));
        PlayerView view = new PlayerView(activity);
        activity.setContentView(view);
        view.prepareSurface();
        controller = view.getPlayerController();
        controller.addPlayerListener(new AbstractPlayerListener() {
            @Override
            public void onError(BranovexPlayerException ex) {
                errors.add(ex);
            }

            @Override
            public void onFatalErrorOccurred(BranovexPlayerException ex) {
                errors.add(ex);
            }
        });
        controller.addDrmEventListener(new DrmEventListener() {
            @Override
            public void onLicenseKeysLoaded() {
                drmEvents.add("loaded");
            }

            @Override
            public void onLicenseKeysChanged() {
            }

            @Override
            public void onLicenseLoadError(int currentAttempt, int maxAttempts, DownloadException error) {
                drmEvents.add("error " + currentAttempt + "/" + maxAttempts);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Releasing the player first ends any licence activity before the server closes.
        controller.release();
        server.close();
        // Only the Playready and Wiseplay tests add these schemes. Removing them and probing again
        // returns the shared settings to their earlier state for later tests.
        PlayerSDK.DRM_SETTINGS.drmSchemesToVerify.remove(Drm.Playready);
        PlayerSDK.DRM_SETTINGS.drmSchemesToVerify.remove(Drm.Wiseplay);
        probeDrmsAgain();
        SdkTestSupport.reset();
    }

    /** The DRM probe keeps its result for the process; the device settings of a test need a new probe. */
    static void probeDrmsAgain() throws Exception {
        // clearSupportedDRM is private, so reflection reaches it. If the method is renamed, this
        // throws NoSuchMethodException at run time instead of failing to compile.
        Method clear = DrmUtils.class.getDeclaredMethod("clearSupportedDRM");
        clear.setAccessible(true);
        // The target is null because the method is static.
        clear.invoke(null);
    }

    DrmTodayConfiguration.Builder drmToday(Drm drm) {
        // The credentials are fixed strings that the custom-data checks read back; drm selects the
        // licence path that the request goes to.
        return new DrmTodayConfiguration.Builder(server.url("/lic"), "user1", "session1", "merchant1", "asset1", drm);
    }

    void openAndPlay(DrmConfiguration drm) {
        controller.open(new PlayerConfig.Builder(server.url("/a.mpd")).drmConfiguration(drm).get());
        // Stops waiting on Playing or on the first error. The errors assert then fails with the
        // error list itself instead of a timeout.
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing || !errors.isEmpty());
        assertEquals(List.of(), errors);
    }

    LocalServer.Request onlyRequest(String path) {
        // Fails when the path was requested zero times or more than once. After that assert passes
        // the loop always finds the request, so the throw below is reached only if the path was
        // never requested.
        assertEquals(1, server.count(path));
        for (LocalServer.Request request : server.requests) {
            if (request.path.equals(path)) {
                return request;
            }
        }
        throw new AssertionError();
    }

    static JSONObject customData(LocalServer.Request request) throws Exception {
        // The dt-custom-data header holds Base64 of a UTF-8 JSON object, which is decoded here for
        // the field checks.
        return new JSONObject(new String(Base64.decode(request.header("dt-custom-data"), Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    @Test
    public void widevineDrmTodayLicenceIsFetchedBeforePlaying() throws Exception {
        server.serve(WV_PATH, "application/json", drmTodayLicence("LICENCE"));
        openAndPlay(drmToday(Drm.Widevine).get());

        LocalServer.Request request = onlyRequest(WV_PATH);
        assertEquals("POST", request.method);
        JSONObject customData = customData(request);
        assertEquals("user1", customData.getString("userId"));
        assertEquals("session1", customData.getString("sessionId"));
        assertEquals("merchant1", customData.getString("merchant"));
        // The request body is a pssh box whose Widevine data equals WV_HEADER, so the header from
        // the manifest reaches the server unchanged.
        assertArrayEquals(WV_HEADER, PsshAtomUtil.parseSchemeSpecificData(request.body, WIDEVINE));
        assertEquals(List.of("loaded"), drmEvents);
        // Once the licence is in the session, the key status map reports PlayAllowed as the string
        // True.
        assertEquals("True", controller.queryKeyStatus().get("PlayAllowed"));
    }

    @Test
    public void refusedDrmTodayLicenceEndsPlaybackWithTheLicenceErrorAndTraceId() {
        // The 403 answer carries a trace header, and getDrmTodayTraceId must return that trace ID
        // from the error.
        server.serve(WV_PATH, 403, "text/plain", "not entitled".getBytes(StandardCharsets.UTF_8),
                Map.of("x-dt-trace-id", "trace-7"));
        controller.open(new PlayerConfig.Builder(server.url("/a.mpd")).drmConfiguration(drmToday(Drm.Widevine).get()).get());
        Idle.until(() -> !errors.isEmpty());

        BranovexPlayerException error = errors.get(0);
        assertEquals(15, error.getType());
        assertEquals("trace-7", BranovexPlayerException.getDrmTodayTraceId(error));
        // The load-error listener reports attempt 1 of 1, so the refused licence is not requested
        // a second time.
        assertEquals(List.of("error 1/1"), drmEvents);
        assertTrue(controller.getPlayerState() != PlayerController.State.Playing);
    }

    @Test
    public void playreadyDrmTodayRequestCarriesAPlayreadyHeaderMadeFromWidevineData() throws Exception {
        PlayerSDK.DRM_SETTINGS.drmSchemesToVerify.add(Drm.Playready);
        // The scheme is added before the probe is cleared, so the fresh probe includes Playready
        // for this test.
        probeDrmsAgain();
        String path = "/lic/license-proxy-headerauth/drmtoday/RightsManager.asmx";
        server.serve(path, "text/xml", "PR-LICENCE");
        openAndPlay(drmToday(Drm.Playready).get());

        LocalServer.Request request = onlyRequest(path);
        assertEquals("merchant1", customData(request).getString("merchant"));
        // The manifest holds only Widevine data, yet the request body carries a Playready pssh
        // whose key ID is KID.
        byte[] header = PsshAtomUtil.parseSchemeSpecificData(request.body, PLAYREADY);
        assertEquals(KID, DrmUtils.getKIDFromPlayreadySchemeData(header));
        // The Playready header is XML in UTF-16LE, and it names the configured licence URL in
        // LA_URL.
        assertTrue(new String(header, StandardCharsets.UTF_16LE).contains("<LA_URL>" + server.url("/lic") + "</LA_URL>"));
        assertEquals(List.of("loaded"), drmEvents);
    }

    @Test
    public void wiseplayDrmTodayRequestCarriesAWiseplayHeaderMadeFromWidevineData() throws Exception {
        PlayerSDK.DRM_SETTINGS.drmSchemesToVerify.add(Drm.Wiseplay);
        probeDrmsAgain();
        // This path answers with JSON that carries the licence in a contentLicense field.
        server.serve("/lic/license-proxy-wiseplay/", "application/json", "{\"contentLicense\":\"TElD\"}");
        openAndPlay(drmToday(Drm.Wiseplay).get());

        LocalServer.Request request = onlyRequest("/lic/license-proxy-wiseplay/");
        assertEquals("session1", customData(request).getString("sessionId"));
        // The Wiseplay scheme data is a UTF-8 JSON object whose kids array holds the key ID as its
        // first entry.
        JSONObject header = new JSONObject(new String(PsshAtomUtil.parseSchemeSpecificData(request.body, WISEPLAY), StandardCharsets.UTF_8));
        assertEquals(KID, DrmUtils.createUuid(header.getJSONArray("kids").getString(0)));
        assertEquals(List.of("loaded"), drmEvents);
    }

    @Test
    public void plainLicenceServerGetsTheRequestParametersAsHeaders() {
        // A plain licence server, set by URL on DrmConfiguration with no DrmTodayConfiguration.
        server.serve("/wv", "application/octet-stream", "LICENCE");
        Bundle parameters = new Bundle();
        parameters.putString("X-Token", "t1");
        openAndPlay(new DrmConfiguration.Builder().drm(Drm.Widevine).url(server.url("/wv")).requestParameters(parameters).get());

        LocalServer.Request request = onlyRequest("/wv");
        assertEquals("t1", request.header("X-Token"));
        // Besides the header taken from the parameter, the licence request is sent as
        // application/octet-stream.
        assertEquals("application/octet-stream", request.header("Content-Type"));
        assertEquals(List.of("loaded"), drmEvents);
    }

    @Test
    public void plainLicenceResponseReachesTheResponseModifiersAsALicence() {
        server.serve("/wv", "application/octet-stream", "LICENCE");
        List<Integer> types = new CopyOnWriteArrayList<>();
        controller.addResponseModifier(response -> {
            // Only the licence response is recorded; the manifest and segment responses pass the
            // modifier unrecorded.
            if ("/wv".equals(response.uri.getPath())) {
                types.add(response.type);
            }
            return response;
        });
        openAndPlay(new DrmConfiguration.Builder().drm(Drm.Widevine).url(server.url("/wv")).get());

        // The licence response passes the modifier exactly once and carries request type 4.
        assertEquals(List.of(4), types);
    }

    @Test
    public void manifestLicenceUrlIsUsedWhenTheConfigurationHasNone() {
        server.serve("/a.mpd", "application/dash+xml", mpd(server.url("/from-manifest")));
        server.serve("/from-manifest", "application/octet-stream", "LICENCE");
        Bundle parameters = new Bundle();
        parameters.putString("X-Token", "t1");
        // No url() is set on the builder, so the licence URL comes from the manifest's Laurl.
        openAndPlay(new DrmConfiguration.Builder().drm(Drm.Widevine).requestParameters(parameters).get());

        // The request parameters are not applied to a licence URL taken from the manifest, so the
        // header is absent there.
        assertNull(onlyRequest("/from-manifest").header("X-Token"));
    }

    @Test
    public void offlineLicenceIsFetchedStoredUsedForPlaybackAndRemoved() throws Exception {
        server.serve(WV_PATH, "application/json", drmTodayLicence("OFFLINE"));
        PlayerConfig config = new PlayerConfig.Builder(server.url("/a.mpd"))
                .drmConfiguration(drmToday(Drm.Widevine).offlineId("movie-1").get()).get();
        SharedPreferencesKeyStore keyStore = new SharedPreferencesKeyStore(PlayerSDK.getContext());

        // fetchLicense fetches and stores the licence without any playback and returns true; so
        // far it has made one request.
        assertTrue(DrmLicenseLoader.fetchLicense(config, keyStore));
        assertEquals(1, server.count(WV_PATH));
        assertNotNull(keyStore.get("movie-1"));

        controller.open(config);
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing || !errors.isEmpty());
        assertEquals(List.of(), errors);
        // Still one request: playback used the stored licence instead of asking the server again.
        assertEquals(1, server.count(WV_PATH));
        assertEquals("Offline", controller.queryKeyStatus().get("LicenseType"));

        List<String> removed = new ArrayList<>();
        new DrmLicenseLoader.Builder(PlayerSDK.getContext(), config, new DrmLicenseLoader.Callback() {
            @Override
            public void onLicenseLoaded() {
            }

            @Override
            public void onLicenseRemoved() {
                removed.add("removed");
            }

            @Override
            public void onError(BranovexPlayerException error) {
                removed.add(error.toString());
            }
        }).get().remove();
        Idle.until(() -> !removed.isEmpty());
        assertEquals(List.of("removed"), removed);
        // Removal makes a second request to the same licence path, and the key store entry is gone
        // afterwards.
        assertEquals(2, server.count(WV_PATH));
        assertNull(keyStore.get("movie-1"));
    }
}
