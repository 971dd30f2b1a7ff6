package com.branovex.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.branovex.android.SdkTestSupport;
import com.branovex.media3.ui.CaptionStyleCompat;
import com.branovex.media3.ui.SubtitleView;
import com.branovex.subtitles.presentation.SubtitlesStyle;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The subtitle style set on the controller reaches the built-in SubtitleView of the PlayerView. */
@RunWith(RobolectricTestRunner.class)
public class SubtitlesStyleTest {

    private static SubtitlesStyle style() {
        return SubtitlesStyle.Builder.create(RuntimeEnvironment.getApplication(), false)
                .foregroundColor(Color.YELLOW, true)
                .edgeType(SubtitlesStyle.EDGE_TYPE_OUTLINE, true)
                .get();
    }

    private LocalServer server;
    private PlayerView view;
    private PlayerController controller;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.initBehindLicence(RuntimeEnvironment.getApplication());
        server = new LocalServer().serve("/a.mpd", "application/dash+xml", TracksTest.MPD);
        view = new PlayerView(RuntimeEnvironment.getApplication());
        controller = view.getPlayerController();
    }

    @After
    public void tearDown() {
        controller.release();
        server.close();
        SdkTestSupport.reset();
    }

    private SubtitleView open() {
        controller.open(new PlayerConfig.Builder(server.url("/a.mpd")).get());
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing);
        return find(view);
    }

    private static SubtitleView find(View v) {
        if (v instanceof SubtitleView) {
            return (SubtitleView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                SubtitleView found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void styleReachesTheSubtitleView() {
        SubtitleView subtitleView = open();
        controller.setSubtitlesStyle(style());
        assertEquals(Color.YELLOW, subtitleView.getStyle().foregroundColor);
        assertEquals(CaptionStyleCompat.EDGE_TYPE_OUTLINE, subtitleView.getStyle().edgeType);
    }

    @Test
    public void styleSetBeforeOpenIsAppliedAndNullRestoresTheDefault() {
        controller.setSubtitlesStyle(style());
        SubtitleView subtitleView = open();
        Idle.forMs(100);
        assertEquals(Color.YELLOW, subtitleView.getStyle().foregroundColor);
        controller.setSubtitlesStyle(null);
        assertSame(CaptionStyleCompat.DEFAULT, subtitleView.getStyle());
    }
}
