/*
 * Tests check the subtitles plugin once it is registered with PlayerSDK: whether subtitles go to
 * its renderer and view, how disabling it leaves the default path, its preview and the margins
 * stored in the player's subtitle style. A local server provides a 30 s DASH manifest with one
 * video set and one French WebVTT set, plus the VTT file itself. setUp saves the global preview
 * builder, registers and enables the plugin and initialises the SDK; tearDown releases every
 * player opened by play, disables the plugin and puts the saved preview builder back. Renderer
 * failures are found by searching Robolectric's captured log.
 */
package com.branovex.sdk.subtitles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkTestSupport;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.android.subtitles.SubtitlesPreview;
import com.branovex.android.subtitles.SubtitlesPreviewBuilder;
import com.branovex.android.views.SubtitlesViewComponent;
import com.branovex.subtitles.presentation.SubtitlesStyle;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The plugin's parser and renderer are native; without libsubtitlesplugin they end in the missing
 * library's LinkageError, while its view, style and renderer choice work in Java.
 */
@RunWith(RobolectricTestRunner.class)
public class SubtitlesPluginTest {

    /**
     * Static 30 s presentation with 2 s video segments (timescale 1); the text set's BaseURL
     * fr.vtt resolves to the /fr.vtt path served in setUp.
     */
    private static final String MPD = "<?xml version=\"1.0\"?>"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT30S\" minBufferTime=\"PT1S\"><Period>"
            + "<AdaptationSet mimeType=\"video/mp4\"><SegmentTemplate media=\"v$Number$.m4s\" initialization=\"init.mp4\" duration=\"2\" timescale=\"1\"/>"
            + "<Representation id=\"v1\" codecs=\"avc1.4d401f\" bandwidth=\"500000\" width=\"640\" height=\"360\"/></AdaptationSet>"
            + "<AdaptationSet mimeType=\"text/vtt\" lang=\"fr\"><Representation id=\"s_fr\" bandwidth=\"1000\"><BaseURL>fr.vtt</BaseURL></Representation></AdaptationSet>"
            + "</Period></MPD>";

    /**
     * The application context is used, so player views are built without an activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every controller opened by play is kept here so tearDown can release it.
     */
    private final List<PlayerController> players = new ArrayList<>();
    private SubtitlesPreviewBuilder previewBuilderBefore;
    private SubtitlesPlugin plugin;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer().serve("/a.mpd", "application/dash+xml", MPD)
                .serve("/fr.vtt", "text/vtt", "WEBVTT\n\n00:00:00.000 --> 00:00:10.000\nBonjour\n");
        // Read before registering, so tearDown can put this global value back for other tests.
        previewBuilderBefore = PlayerSDK.SUBTITLE_PREVIEW_BUILDER;
        // Checked before the register call, so it tells whether an earlier test already registered
        // the plugin.
        boolean registeredBefore = PlayerSDK.getPlugin(SubtitlesPlugin.class) != null;
        PlayerSDK.register(new SubtitlesPlugin());
        // The instance is read back from PlayerSDK, so the test toggles whichever instance the SDK
        // holds.
        plugin = PlayerSDK.getPlugin(SubtitlesPlugin.class);
        plugin.setEnabled(true);
        if (registeredBefore) {
            // Registration installed the preview builder once; put back what it left.
            PlayerSDK.SUBTITLE_PREVIEW_BUILDER = new BranovexSubtitlesPreviewBuilder();
        }
        // The SDK is initialised only after the plugin is registered and enabled.
        SdkTestSupport.initBehindLicence(context);
    }

    @After
    public void tearDown() {
        players.forEach(PlayerController::release);
        SdkTestSupport.reset();
        server.close();
        // The plugin stays registered for the JVM: off, it leaves other tests the default renderer.
        plugin.setEnabled(false);
        // Restored last, after the plugin is disabled.
        PlayerSDK.SUBTITLE_PREVIEW_BUILDER = previewBuilderBefore;
    }

    private PlayerView play() {
        PlayerView view = new PlayerView(context);
        PlayerController controller = view.getPlayerController();
        players.add(controller);
        // autoPlay lets the player reach Playing, and "fr" picks the manifest's only text track.
        controller.open(new PlayerConfig.Builder(server.url("/a.mpd")).autoPlay(true).preferredTextLanguage("fr").get());
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing);
        return view;
    }

    /** The native class fails with UnsatisfiedLinkError when first loaded, NoClassDefFoundError after. */
    private static boolean rendererFailedOnTheMissingLibrary() {
        // Both conditions must hold on the same log message: the renderer prefix and one of the
        // two linkage error names.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("Renderer SubtitlesTrackRenderer could not be enabled")
                && (log.msg.contains("UnsatisfiedLinkError") || log.msg.contains("NoClassDefFoundError")));
    }

    @Test
    public void subtitlesGoToThePluginsRendererAndViewAndPlaybackGoesOn() {
        PlayerView view = play();

        assertEquals("fr", view.getPlayerController().getSubtitleTrack().getLanguage());
        // The component is looked up by its interface class and cast to get its view.
        View subtitlesView = ((SubtitlesViewComponent<?>) view.getComponent(SubtitlesViewComponent.class)).getView();
        assertTrue(subtitlesView instanceof SubtitlesView);
        // The view returned by the component is the same object registered under the plugin's view
        // id.
        assertSame(subtitlesView, view.getComponentView(SubtitlesViewComponentImpl.SUBTITLES_VIEW_ID));
        // Playback still reached Playing in play() even though this failure was logged.
        assertTrue(rendererFailedOnTheMissingLibrary());
    }

    @Test
    public void disabledPluginLeavesSubtitlesToTheDefaultRenderer() {
        plugin.setEnabled(false);
        PlayerView view = play();

        assertEquals("fr", view.getPlayerController().getSubtitleTrack().getLanguage());
        // A disabled plugin adds no subtitles view component to the player view.
        assertNull(view.getComponent(SubtitlesViewComponent.class));
        assertFalse(rendererFailedOnTheMissingLibrary());
    }

    @Test
    public void previewShowsAndTakesStylesButParsingNeedsTheNativeLibrary() {
        // This is the builder that registration installed, or that setUp installed again.
        SubtitlesPreview preview = PlayerSDK.SUBTITLE_PREVIEW_BUILDER.build();
        assertTrue(preview.getView(context) instanceof SubtitlesView);
        // A style change with a bottom margin of 20 runs with no native code.
        preview.onStyleChange(SubtitlesStyle.Builder.create(context, true).bottomMargin(20).get());

        // Setting text reaches the native parser, which fails with the library's LinkageError.
        assertThrows(LinkageError.class, () -> preview.setText("Bonjour"));
    }

    @Test
    public void marginsGoIntoTheControllersSubtitleStyle() {
        PlayerView view = play();
        ((SubtitlesViewComponent<?>) view.getComponent(SubtitlesViewComponent.class)).setSubtitlesMargins(1, 2, 3, 4);

        SubtitlesStyle style = view.getPlayerController().getSubtitlesStyle();
        assertNotNull(style);
        // The values come back as left, top, right, bottom, the same order as the
        // setSubtitlesMargins arguments.
        assertEquals(List.of(1, 2, 3, 4), List.of(style.leftMargin, style.topMargin, style.rightMargin, style.bottomMargin));
    }
}
