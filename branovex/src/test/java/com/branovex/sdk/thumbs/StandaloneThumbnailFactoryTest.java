/*
 * Tests check that StandaloneThumbnailFactory builds a thumbnail provider with no player, from a
 * PlayerConfig whose DASH stream has a tile track or from a sideloaded thumbnail track (WebVTT
 * sprites or a numbered JPEG grid). A test gets null back when nothing provides thumbnails. setUp
 * serves the tiled manifest and its second tile image, and tearDown destroys whatever provider the
 * test stored. The thumbnail helper blocks on the provider's future and formats the result for
 * comparison.
 */
package com.branovex.sdk.thumbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.branovex.android.SdkTestSupport;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.models.SideloadedTrack;
import com.branovex.testing.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StandaloneThumbnailFactoryTest {

    private LocalServer server;
    private StandaloneThumbnailProvider provider;

    @Before
    public void setUp() throws Exception {
        // The tile is an 80x20 PNG served under a .jpg name with an image/png type and no extra
        // headers.
        server = new LocalServer()
                .serve("/tiles.mpd", "application/dash+xml", ThumbsTestFiles.MPD_WITH_TILES)
                .serve("/tile2.jpg", 200, "image/png", ThumbsTestFiles.png(80, 20), Map.of());
        SdkTestSupport.initBehindLicence(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // provider stays null when a test never stores one, as in the last two tests.
        if (provider != null) {
            provider.destroy();
        }
        SdkTestSupport.reset();
        server.close();
    }

    /** "width x height @ actual position" of the thumbnail for a position. */
    private String thumbnail(long positionUs) throws Exception {
        // get fails the test with a TimeoutException if no result arrives within 5 s.
        ThumbnailProvider.ThumbnailResult result = provider.getThumbnail(positionUs, ThumbsPlugin.THUMBNAIL_INDEX_CURRENT).get(5, TimeUnit.SECONDS);
        return result.thumbnail.getWidth() + "x" + result.thumbnail.getHeight() + "@" + result.actualPositionUs;
    }

    @Test
    public void dashStreamGivesThumbnailsWithoutAPlayer() throws Exception {
        provider = StandaloneThumbnailFactory.getProvider(new PlayerConfig.Builder(server.url("/tiles.mpd")).get());

        // The 80x20 tile holds two 40x20 thumbnails for 10 to 20 s; 16 s falls in the one starting
        // at 15 s.
        assertEquals("40x20@15000000", thumbnail(16_000_000L));
    }

    @Test
    public void sideloadedTrackComesBeforeTheStreamsOwn() throws Exception {
        // One cue from 10 to 20 s that crops a 10x10 region at the origin of s.png.
        server.serve("/t.vtt", "text/vtt", "WEBVTT\n\n00:00:10.000 --> 00:00:20.000\ns.png#xywh=0,0,10,10\n");
        server.serve("/s.png", 200, "image/png", ThumbsTestFiles.png(40, 20), Map.of());
        ArrayList<SideloadedTrack> tracks = new ArrayList<>();
        tracks.add(new SideloadedTrack.ThumbnailBuilder().url(server.url("/t.vtt")).get());
        provider = StandaloneThumbnailFactory.getProvider(new PlayerConfig.Builder(server.url("/tiles.mpd")).sideloadedTracks(tracks).get());

        assertEquals("10x10@10000000", thumbnail(16_000_000L));
        // The sideloaded cue answers for 16 s, and the manifest is never requested.
        assertEquals(0, server.count("/tiles.mpd"));
    }

    @Test
    public void jpgGridIndexReachesTheRequestedPosition() throws Exception {
        server.serve("/g3.jpg", 200, "image/png", ThumbsTestFiles.png(40, 20), Map.of());
        // Each file holds 2x2 = 4 thumbnails of 5 s, so file n covers (n-1)*20 to n*20 s; 47 s is
        // 7 s into g3, the second tile at 45 s, and a 40x20 image cut 2x2 gives 20x10.
        provider = StandaloneThumbnailFactory.getProvider(new SideloadedTrack.ThumbnailBuilder().url(server.url("/g$index$.jpg"))
                .thumbnailType(1).gridWidth(2).gridHeight(2).intervalMs(5000).get());

        // Without a player the index is built up to the requested position: 47 s is in the third file.
        assertEquals("20x10@45000000", thumbnail(47_000_000L));
    }

    @Test
    public void vttHeaderWithTextAfterWebvttIsRead() throws Exception {
        // The header line carries text after WEBVTT and the cue is still parsed.
        server.serve("/t.vtt", "text/vtt", "WEBVTT - thumbnails\n\n00:00:10.000 --> 00:00:20.000\ns.png#xywh=0,0,10,10\n");
        server.serve("/s.png", 200, "image/png", ThumbsTestFiles.png(40, 20), Map.of());
        provider = StandaloneThumbnailFactory.getProvider(new SideloadedTrack.ThumbnailBuilder().url(server.url("/t.vtt")).get());

        assertEquals("10x10@10000000", thumbnail(16_000_000L));
    }

    @Test
    public void providerIsDestroyedWithoutAThumbnailRequest() {
        // Passes if destroy throws nothing when no thumbnail was ever requested.
        StandaloneThumbnailFactory.getProvider(new PlayerConfig.Builder(server.url("/tiles.mpd")).get()).destroy();
    }

    @Test
    public void nothingToShowGivesNoProvider() {
        // Neither a subtitle track nor a config with an .m3u8 URL gives a thumbnail source, and
        // neither URL is served.
        assertNull(StandaloneThumbnailFactory.getProvider(new SideloadedTrack.SubtitleBuilder().url(server.url("/s.vtt")).get()));
        assertNull(StandaloneThumbnailFactory.getProvider(new PlayerConfig.Builder(server.url("/a.m3u8")).get()));
    }
}
