/*
 * Tests check the thumbnails plugin inside a player: BIF files, a DASH tile track, WebVTT sprites,
 * numbered JPEG grids, the sequential prefetch strategy, the retained disk cache, error reporting
 * and refused inputs. setUp serves a plain DASH manifest, registers the plugin and initialises the
 * SDK. open creates a player view, opens the manifest with an optional sideloaded thumbnail track
 * and waits until a duration is known; thumbnail asks the provider through a callback and returns
 * the first answer as "WxH@position". tearDown releases every controller and restores the plugin's
 * static settings, since some tests change them for the whole JVM.
 */
package com.branovex.sdk.thumbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.robolectric.RuntimeEnvironment;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkTestSupport;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.SideloadedTrack;
import com.branovex.android.player.models.ThumbnailDataTrack;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ThumbsPluginTest {

    /**
     * Cue one covers 0 to 10 s with a 30x20 crop at the origin of a.png; cue two covers 10 to 20 s
     * with a 20x10 crop at (10,5) of b.png.
     */
    private static final String VTT = "WEBVTT\n\n"
            + "00:00:00.000 --> 00:00:10.000\na.png#xywh=0,0,30,20\n\n"
            + "00:00:10.000 --> 00:00:20.000\nb.png#xywh=10,5,20,10\n";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every controller a test creates is added here so tearDown releases it.
     */
    private final List<PlayerController> controllers = new ArrayList<>();
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer().serve("/a.mpd", "application/dash+xml", ThumbsTestFiles.MPD);
        PlayerSDK.register(new ThumbsPlugin(true));
        SdkTestSupport.initBehindLicence(context);
    }

    @After
    public void tearDown() {
        controllers.forEach(PlayerController::release);
        SdkTestSupport.reset();
        server.close();
        // Static settings set back to 2 load threads and no disk cache, so one test's values do
        // not reach the next.
        ThumbsPlugin.setThumbnailLoadThreads(2);
        ThumbsPlugin.setDiskCacheMode(ThumbsPlugin.DiskCacheMode.DISABLED);
    }

    private PlayerView open(String path, SideloadedTrack thumbnails) {
        PlayerView view = new PlayerView(context);
        PlayerController controller = view.getPlayerController();
        controllers.add(controller);
        ArrayList<SideloadedTrack> tracks = new ArrayList<>();
        if (thumbnails != null) {
            tracks.add(thumbnails);
        }
        controller.open(new PlayerConfig.Builder(server.url(path)).sideloadedTracks(tracks).get());
        // No autoPlay is set, so the wait is for a known duration rather than the Playing state.
        Idle.until(() -> controller.getDuration() > 0);
        return view;
    }

    private static SideloadedTrack track(String url) {
        return new SideloadedTrack.ThumbnailBuilder().url(url).get();
    }

    /** Loads the thumbnail for a position and gives "width x height @ actual position". */
    private static String thumbnail(ThumbnailProvider provider, long positionUs) {
        // The callback writes into this list and the waiting test reads it, hence a thread-safe
        // list.
        List<String> result = new CopyOnWriteArrayList<>();
        provider.getThumbnail(positionUs, new ThumbnailProvider.Callback() {
            @Override
            public void onThumbnailLoaded(long requestedUs, long actualUs, Bitmap thumbnail) {
                // A null bitmap is recorded as "null" rather than failing.
                result.add(thumbnail == null ? "null" : thumbnail.getWidth() + "x" + thumbnail.getHeight() + "@" + actualUs);
            }

            @Override
            public void onThumbnailLoadError(long requestedUs, Exception exception) {
                result.add("error " + exception);
            }
        }, ThumbsPlugin.THUMBNAIL_INDEX_CURRENT);
        Idle.until(() -> !result.isEmpty());
        // Only the first answer is returned; later callbacks are ignored.
        return result.get(0);
    }

    @Test
    public void seekPreviewShowsTheBifThumbnailInThePlayerView() {
        // BIF entries at 0, 10000 and 20000 ms with images of 16x9, 32x18 and 48x27.
        server.serve("/t.bif", 200, "application/octet-stream",
                ThumbsTestFiles.bif(new long[]{0, 10_000, 20_000}, ThumbsTestFiles.png(16, 9), ThumbsTestFiles.png(32, 18), ThumbsTestFiles.png(48, 27)), Map.of());
        PlayerView view = open("/a.mpd", track(server.url("/t.bif")));

        List<String> shown = new CopyOnWriteArrayList<>();
        // The placement callback records the thumbnail it gets and gives it a 64x36 area.
        view.getComponent(ThumbsPlugin.ThumbnailViewComponent.class).show(12_000_000L, (rect, info, smallScreen) -> {
            shown.add(info.getWidth() + "x" + info.getHeight() + "@" + info.getActualTimeUs());
            rect.set(0, 0, 64, 36);
        });
        DefaultThumbnailView thumbnailView = (DefaultThumbnailView) view.getComponentView(ThumbsPlugin.PRESTO_DEFAULT_THUMBNAIL_VIEW);
        thumbnailView.layout(0, 0, 100, 100);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // Drawing is repeated inside the wait, since the test expects the placement callback to
        // run during a draw once the thumbnail is loaded.
        Idle.until(() -> {
            thumbnailView.draw(canvas);
            return !shown.isEmpty();
        });

        // 12 s falls after the 10 s entry, so the 32x18 image is shown.
        assertEquals("32x18@10000000", shown.get(0));
    }

    @Test
    public void bifPositionAfterTheLastEntryGivesTheLastThumbnail() {
        server.serve("/t.bif", 200, "application/octet-stream",
                ThumbsTestFiles.bif(new long[]{0, 10_000, 20_000}, ThumbsTestFiles.png(16, 9), ThumbsTestFiles.png(32, 18), ThumbsTestFiles.png(48, 27)), Map.of());
        ThumbnailProvider provider = open("/a.mpd", track(server.url("/t.bif"))).getPlayerController().getComponent(ThumbnailProvider.class);

        // 25 s lies past the last entry at 20 s and still gets that entry's 48x27 image.
        assertEquals("48x27@20000000", thumbnail(provider, 25_000_000L));
    }

    @Test
    public void dashThumbnailTrackGivesTheTileOfItsGrid() {
        server.serve("/tiles.mpd", "application/dash+xml", ThumbsTestFiles.MPD_WITH_TILES);
        server.serve("/tile2.jpg", 200, "image/png", ThumbsTestFiles.png(80, 20), Map.of());
        PlayerController controller = open("/tiles.mpd", null).getPlayerController();

        // Tile 2 covers 10-20 s in two 5 s tiles side by side; 16 s is its right half.
        assertEquals("40x20@15000000", thumbnail(controller.getComponent(ThumbnailProvider.class), 16_000_000L));
    }

    @Test
    public void vttSpritesAreCutOutAndLoadOneAfterAnother() {
        // One load thread, so both images go through the same loader.
        ThumbsPlugin.setThumbnailLoadThreads(1);
        // Both sprites are 40x20, so the sizes below come from the crops alone.
        server.serve("/t.vtt", "text/vtt", VTT);
        server.serve("/a.png", 200, "image/png", ThumbsTestFiles.png(40, 20), Map.of());
        server.serve("/b.png", 200, "image/png", ThumbsTestFiles.png(40, 20), Map.of());
        ThumbnailProvider provider = open("/a.mpd", track(server.url("/t.vtt"))).getPlayerController().getComponent(ThumbnailProvider.class);

        // 5 s is in cue one (30x20 at 0), and 12 s is in cue two (20x10 at 10 s).
        assertEquals("30x20@0", thumbnail(provider, 5_000_000L));
        assertEquals("20x10@10000000", thumbnail(provider, 12_000_000L));
    }

    @Test
    public void jpgTemplateNumbersFilesByGridAndInterval() {
        server.serve("/g2.jpg", 200, "image/png", ThumbsTestFiles.png(40, 20), Map.of());
        ThumbnailProvider provider = open("/a.mpd", new SideloadedTrack.ThumbnailBuilder().url(server.url("/g$index$.jpg"))
                .thumbnailType(1).gridWidth(2).gridHeight(2).intervalMs(5000).get()).getPlayerController().getComponent(ThumbnailProvider.class);

        // Four 5 s thumbnails a file: 27 s is the second file's second tile.
        assertEquals("20x10@25000000", thumbnail(provider, 27_000_000L));
        // The grid file is requested only once for this lookup.
        assertEquals(1, server.count("/g2.jpg"));
    }

    @Test
    public void sequentialStrategyPrefetchesWhileTheDefaultWaitsForARequest() {
        server.serve("/t.vtt", "text/vtt", VTT);
        server.serve("/a.png", 200, "image/png", ThumbsTestFiles.png(40, 20), Map.of());
        server.serve("/b.png", 200, "image/png", ThumbsTestFiles.png(40, 20), Map.of());
        open("/a.mpd", track(server.url("/t.vtt")));
        Idle.forMs(500);
        // With the default strategy, opening alone fetches no sprite within 500 ms.
        assertEquals(0, server.count("/a.png") + server.count("/b.png"));

        PlayerView view = new PlayerView(context);
        PlayerController prefetching = view.getPlayerController();
        controllers.add(prefetching);
        ThumbnailProvider provider = prefetching.getComponent(ThumbnailProvider.class);
        // The strategy is set on the provider before the content is opened, so loading can start
        // when the track is read.
        provider.setLoadingStrategy(ThumbsPlugin.SEQUENTIAL_LOADING_STRATEGY);
        ArrayList<SideloadedTrack> tracks = new ArrayList<>();
        tracks.add(track(server.url("/t.vtt")));
        prefetching.open(new PlayerConfig.Builder(server.url("/a.mpd")).sideloadedTracks(tracks).get());
        // Both sprites are fetched with no thumbnail request at all.
        Idle.until(() -> server.count("/a.png") == 1 && server.count("/b.png") == 1);
        assertEquals("20x10@10000000", thumbnail(provider, 12_000_000L));
        // The request is answered from the prefetch, so b.png is still fetched only once.
        assertEquals(1, server.count("/b.png"));
    }

    @Test
    public void retainedDiskCacheServesThumbnailsAgainWithoutTheServer() {
        ThumbsPlugin.setDiskCacheMode(ThumbsPlugin.DiskCacheMode.ENABLED_RETAIN);
        ThumbsPlugin.setThumbnailLoadThreads(1);
        server.serve("/t.vtt", "text/vtt", VTT);
        server.serve("/a.png", 200, "image/png", ThumbsTestFiles.png(40, 20), Map.of());
        server.serve("/b.png", 200, "image/png", ThumbsTestFiles.png(40, 20), Map.of());
        PlayerController first = open("/a.mpd", track(server.url("/t.vtt"))).getPlayerController();
        assertEquals("30x20@0", thumbnail(first.getComponent(ThumbnailProvider.class), 5_000_000L));
        assertEquals("20x10@10000000", thumbnail(first.getComponent(ThumbnailProvider.class), 12_000_000L));
        // The first player is released before the cache directory is counted.
        first.release();
        File cache = new File(context.getCacheDir(), "thumbnail-cache");
        // Three cached files after the index and both sprites were fetched.
        assertEquals(3, cache.list().length);

        // All three URLs now answer 404, so the second player can only get the thumbnail from the
        // retained cache.
        server.serve("/a.png", 404, "text/plain", new byte[0], Map.of());
        server.serve("/b.png", 404, "text/plain", new byte[0], Map.of());
        server.serve("/t.vtt", 404, "text/plain", new byte[0], Map.of());
        PlayerController second = open("/a.mpd", track(server.url("/t.vtt"))).getPlayerController();
        assertEquals("20x10@10000000", thumbnail(second.getComponent(ThumbnailProvider.class), 12_000_000L));
    }

    @Test
    public void missingThumbnailIndexReachesTheErrorListeners() {
        List<BranovexPlayerException> errors = new CopyOnWriteArrayList<>();
        // /missing.vtt is never served, so the index request gets a 404.
        PlayerController controller = open("/a.mpd", track(server.url("/missing.vtt"))).getPlayerController();
        // The listener is added after open; the error is expected only after the thumbnail request
        // below.
        controller.addPlayerListener(new AbstractPlayerListener() {
            @Override
            public void onError(BranovexPlayerException e) {
                errors.add(e);
            }
        });
        // This overload takes no callback; the failure reaches the player's error listeners
        // instead.
        controller.getComponent(ThumbnailProvider.class).getThumbnail(1_000_000L, 0);

        Idle.until(() -> !errors.isEmpty());
        // The error type must be a data download error that carries the HTTP status 404.
        assertEquals(BranovexPlayerException.TYPE_DATA_DOWLOAD_ERROR, errors.get(0).getType());
        assertEquals(404, errors.get(0).getErrorData().getInt(BranovexPlayerException.HTTP_CODE));
    }

    @Test(expected = IllegalArgumentException.class)
    public void thumbnailsOfAnUnknownKindAreRefused() {
        PlayerController controller = new PlayerController(context);
        controllers.add(controller);
        // The track gets only a URL to a .png file, and createProvider refuses it with
        // IllegalArgumentException.
        ThumbnailDataTrack data = new ThumbnailDataTrack();
        data.setUrl(server.url("/thumbs.png"));
        ThumbsPlugin.createProvider(controller, data, ThumbsPlugin.DEFAULT_LOADING_STRATEGY, null);
    }

    @Test
    public void thumbnailFutureBeforeAnyContentIsOpenedIsNull() {
        PlayerController controller = new PlayerController(context);
        controllers.add(controller);

        // The controller was never opened, so the request gives null rather than a future.
        assertNull(controller.getComponent(ThumbnailProvider.class).getThumbnail(1_000_000L, 0));
    }
}
