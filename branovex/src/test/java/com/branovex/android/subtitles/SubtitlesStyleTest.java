/*
 * Checks that a subtitle style reaches the view that draws captions: the preview's own
 * SubtitleView, and the SubtitleView found inside a PlayerView, both before and after the player
 * is released and resumed. Each test gets a fresh Robolectric activity, the SDK set up through
 * SdkTestSupport, and a local server that holds a one-segment VOD HLS playlist. tearDown closes
 * the server and resets the SDK so nothing carries into the next test.
 */
package com.branovex.android.subtitles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkTestSupport;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.PlayerViewLifecycleDelegate;
import com.branovex.media3.ui.CaptionStyleCompat;
import com.branovex.media3.ui.SubtitleView;
import com.branovex.subtitles.presentation.SubtitlesStyle;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * JOBS 11: the subtitle preview shows sample text in a style, and a style set on the controller
 * reaches the view that draws the player's subtitles, also across a re-created controller.
 */
@RunWith(RobolectricTestRunner.class)
public class SubtitlesStyleTest {

    /**
     * Shared expected style. assertStyle checks these three values after they have become the
     * CaptionStyleCompat that SubtitleView holds, so the outline edge set here must come back as
     * CaptionStyleCompat.EDGE_TYPE_OUTLINE.
     */
    private static final SubtitlesStyle YELLOW_ON_BLUE = SubtitlesStyle.Builder.create(null, false)
            .foregroundColor(Color.YELLOW, true).backgroundColor(Color.BLUE, true)
            .edgeType(SubtitlesStyle.EDGE_TYPE_OUTLINE, true).get();

    private LocalServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkTestSupport.initBehindLicence(activity);
        // The playlist is marked VOD, holds one 6-second segment and ends with EXT-X-ENDLIST.
        server = new LocalServer().serve("/a.m3u8", "application/vnd.apple.mpegurl",
                "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:6.0,\ns.ts\n#EXT-X-ENDLIST\n");
    }

    @After
    public void tearDown() {
        server.close();
        SdkTestSupport.reset();
    }

    private static void assertStyle(CaptionStyleCompat style) {
        assertEquals(Color.YELLOW, style.foregroundColor);
        assertEquals(Color.BLUE, style.backgroundColor);
        assertEquals(CaptionStyleCompat.EDGE_TYPE_OUTLINE, style.edgeType);
    }

    /**
     * Depth-first search in child order. It returns the view itself if it is a SubtitleView,
     * otherwise the first match among its descendants, or null when the tree holds none.
     */
    @Nullable
    private static SubtitleView findSubtitleView(View view) {
        if (view instanceof SubtitleView) {
            return (SubtitleView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SubtitleView found = findSubtitleView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void previewShowsTheSampleTextInTheChosenStyle() {
        SubtitlesPreview preview = PlayerSDK.SUBTITLE_PREVIEW_BUILDER.build();
        SubtitleView view = (SubtitleView) preview.getView(activity);
        // The preview keeps its view, so a second getView call returns the same instance that the
        // later setText and onStyleChange calls update.
        assertSame(view, preview.getView(activity));
        assertEquals("Captions will look like this", view.getCues().get(0).text.toString());
        preview.setText("Hello");
        assertEquals("Hello", view.getCues().get(0).text.toString());
        preview.onStyleChange(YELLOW_ON_BLUE);
        assertStyle(view.getStyle());
    }

    @Test
    public void styleReachesThePlayersSubtitleViewAndSurvivesAResume() {
        PlayerView playerView = new PlayerView(activity);
        activity.setContentView(playerView);
        PlayerViewLifecycleDelegate delegate = playerView.getLifecycleDelegate();
        PlayerController controller = playerView.getPlayerController();
        // The style is set before open, so it has to be carried over to the subtitle view once
        // playback starts.
        controller.setSubtitlesStyle(YELLOW_ON_BLUE);
        controller.open(new PlayerConfig.Builder(server.url("/a.m3u8")).get());
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing);
        SubtitleView subtitleView = findSubtitleView(playerView);
        assertNotNull(subtitleView);
        assertStyle(subtitleView.getStyle());

        controller.setSubtitlesStyle(null);
        // Clearing the style puts back the very CaptionStyleCompat.DEFAULT instance; assertSame
        // checks this by identity.
        assertSame(CaptionStyleCompat.DEFAULT, subtitleView.getStyle());
        // The style is set again before the release so that resume has a style to apply.
        controller.setSubtitlesStyle(YELLOW_ON_BLUE);

        delegate.releasePlayer(false);
        // Forcing the view back to DEFAULT while the player is released means the final
        // assertStyle can pass only if the resumed controller applies the stored style again.
        findSubtitleView(playerView).setStyle(CaptionStyleCompat.DEFAULT);
        delegate.resume();
        PlayerController resumed = playerView.getPlayerController();
        Idle.until(() -> resumed.getPlayerState() == PlayerController.State.Playing);
        // resume brings a different controller, so the check at the end shows the style outliving
        // a controller change rather than staying on one object.
        assertNotSame(controller, resumed);
        assertStyle(findSubtitleView(playerView).getStyle());
    }
}
