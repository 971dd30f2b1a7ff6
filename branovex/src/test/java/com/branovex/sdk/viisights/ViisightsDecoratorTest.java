/*
 * Checks the scene decorator against a controller playing a local DASH stream inside a GL player
 * view: bind fetches a scene document, reports the parsed model once and then reports the scenes
 * at the playback position until unbind. Each test waits for the controller to be playing before
 * it binds, and the shared callback records the last model, position and scenes for the
 * assertions. A rebind must report only the newer document, and a document that is not valid scene
 * JSON must report nothing.
 */
package com.branovex.sdk.viisights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.branovex.android.SdkTestSupport;
import com.branovex.android.player.PlayerController;
import com.branovex.sdk.viisights.effects.GLPlayerView;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;
import com.branovex.testing.Streams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViisightsDecoratorTest {
    private LocalServer server;
    private PlayerController controller;
    private final ViisightsDecorator decorator = new ViisightsDecorator();
    private ViisightModel model;
    /**
     * -1 means the callback has not reported a scene yet; the broken-document test relies on it
     * staying -1.
     */
    private long lastPosition = -1;
    private List<Scene> lastScenes;
    private final ViisightsDecorator.Callback callback = new ViisightsDecorator.Callback() {
        @Override
        public void onScene(long position, List<Scene> scenes) {
            lastPosition = position;
            lastScenes = scenes;
        }

        @Override
        public void onModelReady(ViisightModel readyModel) {
            model = readyModel;
        }
    };

    @Before
    public void setUp() throws Exception {
        // The scene document has an intro from 0 to 2000 and a match from 2000 to 60000;
        // broken.json is served with a JSON type but holds XML, so it cannot be parsed as scenes.
        server = new LocalServer().serve("/a.mpd", "application/dash+xml", Streams.DASH_VOD)
                .serve("/scenes.json", "application/json", "{\"scenes\":[{\"start\":0,\"end\":2000,\"label\":\"intro\"},"
                        + "{\"start\":2000,\"end\":60000,\"label\":\"match\"}]}")
                .serve("/broken.json", "application/json", "<scenes/>");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK has to be in its post-licence state before the view and its controller are
        // created.
        SdkTestSupport.initBehindLicence(activity);
        GLPlayerView view = new GLPlayerView(activity);
        activity.setContentView(view);
        view.prepareSurface();
        view.setEffectVisible(true);
        controller = view.getPlayerController();
        Bundle bundle = new Bundle();
        bundle.putString("INTENT_URL", server.url("/a.mpd"));
        controller.open(bundle);
        // Binding only after playback has started means the position reports below come from a
        // running stream.
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing);
    }

    @After
    public void tearDown() {
        // The controller is destroyed before the SDK reset so none of its work outlives the state
        // the next test starts from.
        controller.destroy();
        server.close();
        SdkTestSupport.reset();
    }

    @Test
    public void callbackGetsTheScenesAtThePlaybackPosition() {
        decorator.bind(Uri.parse(server.url("/scenes.json")), controller, callback);
        Idle.until(() -> model != null);
        // A position above 2500 lies only in the match scene's 2000 to 60000 range, so exactly one
        // scene is expected.
        Idle.until(() -> lastPosition > 2500);
        assertEquals(1, lastScenes.size());
        assertEquals("match", lastScenes.get(0).data.optString("label"));

        decorator.unbind();
        // After unbind, two seconds of further playback must leave the recorded position
        // unchanged, showing position reports stopped.
        long position = lastPosition;
        Idle.forMs(2000);
        assertEquals(position, lastPosition);
    }

    @Test
    public void rebindReportsOnlyTheNewSceneDocument() {
        server.serve("/other.json", "application/json", "{\"scenes\":[{\"start\":0,\"end\":60000,\"label\":\"other\"}]}");
        List<ViisightModel> ready = new ArrayList<>();
        ViisightsDecorator.Callback second = new ViisightsDecorator.Callback() {
            @Override
            public void onScene(long position, List<Scene> scenes) {
            }

            @Override
            public void onModelReady(ViisightModel readyModel) {
                ready.add(readyModel);
            }
        };
        decorator.bind(Uri.parse(server.url("/scenes.json")), controller, callback);
        // The second bind replaces the first before either document is ready, so the first model
        // reported to the second callback must come from other.json, whose one scene covers 1000.
        decorator.bind(Uri.parse(server.url("/other.json")), controller, second);
        Idle.until(() -> !ready.isEmpty());
        assertEquals("other", ready.get(0).getScenes(1000).get(0).data.optString("label"));
    }

    @Test
    public void unreadableSceneDocumentReportsNoScenes() {
        decorator.bind(Uri.parse(server.url("/broken.json")), controller, callback);
        // Waiting for the single fetch first makes the later three-second pause cover the time
        // after the document was read, so a late model or scene report would be seen.
        Idle.until(() -> server.count("/broken.json") == 1);
        Idle.forMs(3000);
        assertNull(model);
        assertEquals(-1, lastPosition);
    }
}
