/*
 * Exercises the HTTP layer under Robolectric against a local server that serves a DASH VOD
 * manifest at /a.mpd. One test checks that request modifiers, response modifiers, the redirect
 * listener, the effective-URL listener and CMCD headers all act on one manifest request. Another
 * checks that CustomHttpDataSource resolves chained relative redirects of a request with a body. A
 * third checks that the manifest retry count from NetworkConfiguration bounds the requests for a
 * missing file. The last checks that sources from getModifierDataSourceFactory pass on their
 * request type and run response modifiers when no request modifier exists. Only fatal errors are
 * recorded.
 */
package com.branovex.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.branovex.android.SdkTestSupport;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.CmcdConfigurationFactory;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.media3.common.C;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;
import com.branovex.testing.Streams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {

    private LocalServer server;
    private PlayerController controller;
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.initBehindLicence(RuntimeEnvironment.getApplication());
        server = new LocalServer().serve("/a.mpd", "application/dash+xml", Streams.DASH_VOD);
        controller = new PlayerView(RuntimeEnvironment.getApplication()).getPlayerController();
        controller.addPlayerListener(new AbstractPlayerListener() {
            @Override
            public void onFatalErrorOccurred(BranovexPlayerException e) {
                events.add("fatal " + e.getType());
            }
        });
    }

    @After
    public void tearDown() {
        controller.release();
        server.close();
        SdkTestSupport.reset();
    }

    @Test
    public void requestsPassThroughTheModifiersAndListeners() {
        // /r.mpd answers 302 with a Location of /a.mpd, so the manifest reaches the player through
        // exactly one redirect.
        server.serve("/r.mpd", 302, "text/plain", new byte[0], Map.of("Location", server.url("/a.mpd")));
        controller.addRequestModifier(request -> {
            request.headers.put("X-Token", "abc");
            // Appends tok=1 to the URI. The server records it as the query of the first request,
            // and the effective-URL listener sees the same query.
            request.setUri(request.getUri().buildUpon().appendQueryParameter("tok", "1").build());
            return request;
        });
        controller.addResponseModifier(response -> {
            events.add("response " + response.code + " " + response.uri.getPath());
            return response;
        });
        controller.addHttpListener(new HttpListener() {
            @Override
            public void onRedirect(int type, int code, java.net.URL from, java.net.URL to) {
                events.add("redirect " + code + " " + to.getPath());
            }
        });
        controller.addEffectiveUrlListener((config, original, effective) -> events.add("effective " + effective.getQuery()));
        controller.setCmcdConfigurationFactory(CmcdConfigurationFactory.DEFAULT);
        controller.open(new PlayerConfig.Builder(server.url("/r.mpd")).get());
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing);

        // The first request the server saw is the one to /r.mpd, made before the redirect was
        // followed, so it shows what the modifiers and CMCD added.
        LocalServer.Request manifest = server.requests.get(0);
        assertEquals("/r.mpd", manifest.path);
        assertEquals("tok=1", manifest.query);
        assertEquals("abc", manifest.header("X-Token"));
        assertEquals("ot=m", manifest.header("Cmcd-Object"));
        assertTrue(events.contains("redirect 302 /a.mpd"));
        assertTrue(events.contains("effective tok=1"));
        // The response modifier sees code 200 with the path of the requested /r.mpd, not the path
        // of the redirect target.
        assertTrue(events.contains("response 200 /r.mpd"));
    }

    @Test
    public void aSecondRedirectOfAPostIsResolvedAgainstTheFirstRedirectsTarget() throws Exception {
        // Chain: /p answers 307 to /b/c, whose relative Location d must resolve against /b/c to
        // /b/d; resolving against /p would give /d, which is not served.
        server.serve("/p", 307, "text/plain", new byte[0], Map.of("Location", "/b/c"));
        server.serve("/b/c", 307, "text/plain", new byte[0], Map.of("Location", "d"));
        server.serve("/b/d", "text/plain", "ok");
        CustomHttpDataSource source = new CustomHttpDataSource("ua", null, null, new NetworkConfiguration(), 0);
        // The non-null one-byte body makes this DataSpec a POST, and a 307 keeps both the method
        // and the body on each hop.
        source.open(new DataSpec(Uri.parse(server.url("/p")), new byte[] {1}, 0, 0, C.LENGTH_UNSET, null, 0));
        source.close();

        // Index 2 is the third request: /p, then /b/c, then the resolved target.
        assertEquals("/b/d", server.requests.get(2).path);
    }

    @Test
    public void aFailingManifestIsTriedAsOftenAsConfigured() {
        NetworkConfiguration network = new NetworkConfiguration.Builder()
                .manifestRetryConfiguration(new RetryConfiguration.Builder().maxAttempts(2).baseDelayMs(10).get())
                .get();
        // No route is registered for /missing.mpd, so every attempt fails.
        controller.open(new PlayerConfig.Builder(server.url("/missing.mpd")).networkConfiguration(network).get());
        Idle.until(() -> !events.isEmpty());

        assertEquals(List.of("fatal " + BranovexPlayerException.TYPE_DOWNLOAD_ERROR), events);
        // maxAttempts(2) gives two requests in all: the first attempt plus one retry after the 10
        // ms base delay.
        assertEquals(2, server.count("/missing.mpd"));
    }

    @Test
    public void modifierSourcesCarryTheirRequestTypeAndResponseModifiersAloneStillRun() throws Exception {
        controller.addResponseModifier(response -> {
            events.add("response " + response.code + " " + response.uri.getPath());
            return response;
        });
        // At this point only a response modifier is registered, yet a source from this factory
        // still passes its response through that modifier.
        DataSourceFactory factory = controller.getModifierDataSourceFactory(1);
        com.branovex.media3.datasource.DataSource source = factory.createDataSource();
        source.open(new DataSpec(Uri.parse(server.url("/a.mpd"))));
        source.close();
        assertEquals(List.of("response 200 /a.mpd"), events);

        controller.addRequestModifier(request -> {
            events.add("request " + request.type);
            return request;
        });
        // createDataSource(4) replaces the factory's type 1, and the request modifier records 4.
        source = controller.getModifierDataSourceFactory(1).createDataSource(4);
        source.open(new DataSpec(Uri.parse(server.url("/a.mpd"))));
        source.close();
        // Index 1, because the first open already added its response entry; the request entry of
        // the second open comes before that open's own response entry.
        assertEquals("request 4", events.get(1));
    }
}
