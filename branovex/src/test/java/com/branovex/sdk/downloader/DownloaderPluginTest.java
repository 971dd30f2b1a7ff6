/*
 * Runs DownloaderPlugin's DownloadService against a local server whose init and segment files
 * contain their own path as text, so each stored file shows which request filled it. Tests work
 * through the binder in four steps: prepare builds a Download from a bundle, the test picks
 * tracks, createDownload starts it, and the test polls findDownloadById for the expected state.
 * Files are then read from filesDir/downloads/<id>. Service events are recorded as "action id"
 * strings.
 */
package com.branovex.sdk.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkTestSupport;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.models.SideloadedTrack;
import com.branovex.android.player.models.ThumbnailDataTrack;
import com.branovex.sdk.thumbs.ThumbnailProvider;
import com.branovex.sdk.thumbs.ThumbsPlugin;
import com.branovex.sdk.thumbs.ThumbsTestFiles;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class DownloaderPluginTest {

    /**
     * The segment template uses duration 2 and timescale 1 over 6 s, starting at number 1. That
     * gives segments 1.m4s to 3.m4s plus init.mp4 under each representation id, which is what
     * setUp serves.
     */
    private static final String TEMPLATE = "<SegmentTemplate media=\"$RepresentationID$/$Number$.m4s\" initialization=\"$RepresentationID$/init.mp4\" duration=\"2\" timescale=\"1\" startNumber=\"1\"/>";
    /** 6 s of DASH: one video quality, English and German audio, three 2 s segments each. */
    private static final String MPD = "<?xml version=\"1.0\"?>"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT6S\" minBufferTime=\"PT1S\"><Period>"
            + "<AdaptationSet mimeType=\"video/mp4\">" + TEMPLATE
            + "<Representation id=\"v1\" codecs=\"avc1.4d401f\" bandwidth=\"500000\" width=\"320\" height=\"180\"/></AdaptationSet>"
            + "<AdaptationSet mimeType=\"audio/mp4\" lang=\"en\">" + TEMPLATE
            + "<Representation id=\"en\" codecs=\"mp4a.40.2\" bandwidth=\"64000\" audioSamplingRate=\"48000\"/></AdaptationSet>"
            + "<AdaptationSet mimeType=\"audio/mp4\" lang=\"de\">" + TEMPLATE
            + "<Representation id=\"de\" codecs=\"mp4a.40.2\" bandwidth=\"64000\" audioSamplingRate=\"48000\"/></AdaptationSet>"
            + "</Period></MPD>";
    /** 6 s of Smooth Streaming video in three 2 s fragments. */
    private static final String ISM = "<?xml version=\"1.0\"?>"
            + "<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" TimeScale=\"10000000\" Duration=\"60000000\">"
            + "<StreamIndex Type=\"video\" Name=\"video\" Chunks=\"3\" QualityLevels=\"1\" Url=\"QualityLevels({bitrate})/Fragments(video={start time})\" MaxWidth=\"320\" MaxHeight=\"180\">"
            + "<QualityLevel Index=\"0\" Bitrate=\"500000\" FourCC=\"AVC1\" MaxWidth=\"320\" MaxHeight=\"180\" CodecPrivateData=\"00000001674D401F\"/>"
            + "<c d=\"20000000\"/><c d=\"20000000\"/><c d=\"20000000\"/></StreamIndex></SmoothStreamingMedia>";

    /**
     * This prefix is cut from event intent actions, so an action ending in "created" is recorded
     * as "created d1".
     */
    private static final String ACTION = "com.branovex.downloads.action.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A concurrent list is used because the test polls it while service callbacks add to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Every service and player made in a test is kept here so tearDown can release and destroy
     * them all.
     */
    private final List<ServiceController<DownloadService>> services = new ArrayList<>();
    private final List<PlayerController> players = new ArrayList<>();
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer().serve("/a.mpd", "application/dash+xml", MPD);
        // Serves init.mp4 and segments 1 to 3 for the video, English and German representations.
        for (String representation : new String[]{"v1", "en", "de"}) {
            serve("/" + representation + "/init.mp4");
            for (int i = 1; i <= 3; i++) {
                serve("/" + representation + "/" + i + ".m4s");
            }
        }
        // ThumbsPlugin is registered as well, so thumbnail data given in a download bundle is
        // fetched with the stream.
        PlayerSDK.register(new ThumbsPlugin(true));
        // The notification provider uses id 7, which the first test looks up in the
        // NotificationManager, and records every download event.
        PlayerSDK.register(new DownloaderPlugin(new DownloadNotificationProvider(7) {
            @Override
            public Notification getNotification(DownloadServiceBinder binder, Context context) {
                return new Notification.Builder(context, "downloads").setContentTitle("Downloads " + events.size()).build();
            }

            @Override
            public boolean onDownloadEvent(DownloadServiceBinder binder, Intent intent) {
                // The id extra is concatenated as given, so events without one read as "no.pending
                // null" or "storage_low null".
                events.add(intent.getAction().substring(ACTION.length()) + " " + intent.getStringExtra(MessageHandler.INTENT_DOWNLOAD_ID));
                return true;
            }
        }));
        SdkTestSupport.initBehindLicence(context);
    }

    @After
    public void tearDown() {
        players.forEach(PlayerController::release);
        services.forEach(ServiceController::destroy);
        SdkTestSupport.reset();
        server.close();
    }

    private void serve(String path) {
        // The body is the path's own UTF-8 bytes, so reading "/v1/3.m4s" from v1/3.m4s proves the
        // file came from that request.
        server.serve(path, 200, "video/mp4", path.getBytes(StandardCharsets.UTF_8), Map.of());
    }

    private DownloadServiceBinder bind() {
        Intent intent = new Intent(context, DownloadService.class);
        // Each call builds a new service instance; it is kept so tearDown destroys it and the
        // restart test can destroy the first one.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, intent).create();
        services.add(service);
        return (DownloadServiceBinder) service.get().onBind(intent);
    }

    private File folder(String id) {
        return new File(context.getFilesDir(), "downloads/" + id);
    }

    /**
     * The folder passed in the bundle is folder(id), the same place where read() and the folder
     * checks look.
     */
    private Download prepare(DownloadServiceBinder binder, String path, String id) {
        Bundle bundle = new Bundle();
        bundle.putString("INTENT_URL", server.url(path));
        bundle.putString("INTENT_DOWNLOAD_ID", id);
        bundle.putString("INTENT_DOWNLOAD_FOLDER", folder(id).getAbsolutePath());
        return prepare(binder, bundle);
    }

    /**
     * Turns the callback into a blocking call: the model or the exception lands in the one-element
     * array, Idle.until waits for either, and an error fails the test with the exception as its
     * cause.
     */
    private Download prepare(DownloadServiceBinder binder, Bundle bundle) {
        Object[] result = new Object[1];
        binder.prepareDownload(context, bundle, new Downloader.ModelReadyCallback() {
            @Override
            public void onModelAvailable(Download download) {
                result[0] = download;
            }

            @Override
            public void onError(Exception e) {
                result[0] = e;
            }
        });
        Idle.until(() -> result[0] != null);
        if (result[0] instanceof Exception) {
            throw new AssertionError((Exception) result[0]);
        }
        return (Download) result[0];
    }

    /** Prepares the DASH stream with its video and the audio track at the given index. */
    private Download prepareDash(DownloadServiceBinder binder, String id, int audioTrack) {
        Download download = prepare(binder, "/a.mpd", id);
        download.setSelectedVideoTrackQuality(0);
        download.setSelectedAudioTracks(new int[]{audioTrack});
        return download;
    }

    /**
     * Returns -1 when no download has the id, as after a delete, which differs from any state the
     * tests wait for.
     */
    private static int stateOf(DownloadServiceBinder binder, String id) {
        Download download = binder.findDownloadById(id);
        return download == null ? -1 : download.getState();
    }

    private void awaitState(DownloadServiceBinder binder, String id, int state) {
        Idle.until(() -> stateOf(binder, id) == state);
    }

    private String read(String id, String path) throws Exception {
        return new String(Files.readAllBytes(new File(folder(id), path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void dashDownloadStoresTheSelectedTracksAndReportsProgress() throws Exception {
        DownloadServiceBinder binder = bind();
        Download download = prepare(binder, "/a.mpd", "d1");
        // The manifest has one video representation and two audio sets; index 1 is German because
        // it is listed after English.
        assertEquals(1, download.getVideoTrackQualities().length);
        assertEquals(2, download.getAudioTracks().length);
        download.setSelectedVideoTrackQuality(0);
        download.setSelectedAudioTracks(new int[]{1});

        binder.createDownload(download, true);
        awaitState(binder, "d1", Download.STATE_DONE);

        // Only German audio was selected, so no en folder may exist, while v1 and de hold their
        // segments.
        assertEquals("/v1/3.m4s", read("d1", "v1/3.m4s"));
        assertEquals("/de/1.m4s", read("d1", "de/1.m4s"));
        assertFalse(new File(folder("d1"), "en").exists());
        // The manifest is stored unchanged under its own file name.
        assertEquals(MPD, read("d1", "a.mpd"));
        // The test waits for the no.pending event, which carries no id, before checking that
        // created and started came first.
        Idle.until(() -> events.contains("no.pending null"));
        assertEquals(List.of("created d1", "started d1"), events.subList(0, 2));
        assertTrue(events.contains("completed d1"));
        assertNotNull(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7));
    }

    @Test
    public void downloadPlaysOfflineWithTheDownloadedTracks() throws Exception {
        DownloadServiceBinder binder = bind();
        binder.createDownload(prepareDash(binder, "d1", 1), true);
        awaitState(binder, "d1", Download.STATE_DONE);
        String localManifest = binder.findDownloadById("d1").getLocalManifestUrl();
        // The server is closed before playing, so playback has to come from the stored files.
        server.close();

        PlayerController player = new PlayerView(context).getPlayerController();
        players.add(player);
        player.open(new PlayerConfig.Builder(localManifest).autoPlay(true).get());
        Idle.until(() -> player.getPlayerState() == PlayerController.State.Playing);

        assertEquals("de", player.getAudioTrack().getLanguage());
        // The offline stream offers just the German track that was downloaded.
        assertEquals(1, player.getAudioTracks().size());
    }

    @Test
    public void smoothStreamingDownloadStoresItsFragments() throws Exception {
        server.serve("/s.ism/Manifest", "text/xml", ISM);
        for (long start : new long[]{0, 20_000_000, 40_000_000}) {
            serve("/s.ism/QualityLevels(500000)/Fragments(video=" + start + ")");
        }
        DownloadServiceBinder binder = bind();
        Download download = prepare(binder, "/s.ism/Manifest", "s1");
        download.setSelectedVideoTrackQuality(0);

        binder.createDownload(download, true);
        awaitState(binder, "s1", Download.STATE_DONE);

        // Four distinct paths are expected under /s.ism/: the manifest and three fragments.
        assertEquals(4, server.requests.stream().filter(r -> r.path.startsWith("/s.ism/")).map(r -> r.path).distinct().count());
        assertEquals(ISM, read("s1", "Manifest"));
    }

    @Test
    public void plainFileIsDownloadedAsIs() throws Exception {
        serve("/movie.mp4");
        DownloadServiceBinder binder = bind();
        binder.createDownload(prepare(binder, "/movie.mp4", "f1"), true);
        awaitState(binder, "f1", Download.STATE_DONE);

        assertEquals("/movie.mp4", read("f1", "movie.mp4"));
        assertEquals("file://" + new File(folder("f1"), "movie.mp4").getAbsolutePath(), binder.findDownloadById("f1").getLocalManifestUrl());
    }

    @Test
    public void hlsHasNoDownloader() {
        Bundle bundle = new Bundle();
        // The .m3u8 URL is never served; the error is read with no wait, so the binder has to call
        // onError before prepareDownload returns.
        bundle.putString("INTENT_URL", server.url("/a.m3u8"));
        Exception[] error = new Exception[1];
        bind().prepareDownload(context, bundle, new Downloader.ModelReadyCallback() {
            @Override
            public void onModelAvailable(Download download) {
            }

            @Override
            public void onError(Exception e) {
                error[0] = e;
            }
        });
        assertEquals("No valid downloader found", error[0].getMessage());
    }

    @Test
    public void queuedDownloadPausesAndResumes() throws Exception {
        DownloadServiceBinder binder = bind();
        Download first = prepareDash(binder, "d1", 0);
        Download second = prepareDash(binder, "d2", 1);
        // d1's chunk loads wait on the server (not the init reads its chunk sources do first).
        Set<String> initRead = ConcurrentHashMap.newKeySet();
        // initRead.add returns false for a path already seen, so each init.mp4 passes on its first
        // request and is held from the second on; every other path is held.
        server.hold(r -> !r.path.endsWith("/init.mp4") || !initRead.add(r.path));
        binder.createDownload(first, true);
        binder.createDownload(second, true);
        // d2 is paused at once, so d1 is the download that runs.
        binder.pauseDownload("d2");

        // The manifest and both tracks' init and 3 segments are queued when d1 is paused.
        Idle.until(() -> server.held() == 9);
        // d1 is paused while its requests are still held, and then they are released. d1 must
        // settle in IDLE and, once resumed, finish with every chunk intact.
        binder.pauseDownload("d1");
        server.release();
        awaitState(binder, "d1", Download.STATE_IDLE);
        binder.resumeDownload("d1");
        awaitState(binder, "d1", Download.STATE_DONE);
        String[] chunks = {"v1/init.mp4", "v1/1.m4s", "v1/2.m4s", "v1/3.m4s", "en/init.mp4", "en/1.m4s", "en/2.m4s", "en/3.m4s"};
        for (String chunk : chunks) {
            assertEquals("/" + chunk, read("d1", chunk));
        }
        assertEquals(MPD, read("d1", "a.mpd"));
        // The .downloadinfo file next to the manifest must not be empty after the resume.
        assertTrue(new File(folder("d1"), "a.mpd.downloadinfo").length() > 0);
        try (Stream<Path> files = Files.walk(folder("d1").toPath())) {
            // The chunks, the manifest and its .downloadinfo: no .tmp file is left.
            assertEquals(chunks.length + 2, files.filter(Files::isRegularFile).count());
        }
        // d2 was paused before it started. It must report stopped, stay IDLE and have no folder
        // until it is resumed below.
        Idle.until(() -> events.contains("stopped d2") && events.contains("no.pending null"));
        assertEquals(Download.STATE_IDLE, stateOf(binder, "d2"));
        assertFalse(folder("d2").exists());

        binder.resumeDownload("d2");
        awaitState(binder, "d2", Download.STATE_DONE);
        assertEquals("/de/3.m4s", read("d2", "de/3.m4s"));

        // Playing d1 with the server closed shows that the resumed download is complete enough to
        // play offline.
        server.close();
        PlayerController player = new PlayerView(context).getPlayerController();
        players.add(player);
        player.open(new PlayerConfig.Builder(binder.findDownloadById("d1").getLocalManifestUrl()).autoPlay(true).get());
        Idle.until(() -> player.getPlayerState() == PlayerController.State.Playing);
    }

    @Test
    public void deleteRemovesFilesAndRecord() throws Exception {
        DownloadServiceBinder binder = bind();
        binder.createDownload(prepareDash(binder, "d1", 0), true);
        awaitState(binder, "d1", Download.STATE_DONE);

        binder.deleteDownload("d1");
        // The deleted event must come before the record, the folder and the downloads list are
        // checked.
        Idle.until(() -> events.contains("deleted d1"));
        assertNull(binder.findDownloadById("d1"));
        assertFalse(folder("d1").exists());
        assertTrue(binder.getDownloads().isEmpty());
    }

    @Test
    public void cancelAfterAChunkIsLoadedKeepsItsFile() throws Exception {
        // The chunk's file already holds its full content before load(), so the test checks that
        // cancelling afterwards leaves the chunk finished and the file unchanged.
        File file = new File(folder("d1"), "v1/1.m4s");
        assertTrue(file.getParentFile().mkdirs());
        Files.write(file.toPath(), "/v1/1.m4s".getBytes(StandardCharsets.UTF_8));
        DownloadChunk chunk = new DownloadChunk(Uri.parse(server.url("/v1/1.m4s")), 2, 1, 0, 2000000, 0, -1);
        chunk.file = file.getAbsolutePath();
        DownloadChunkLoadable loadable = new DownloadChunkLoadable(null, new Download("d1", server.url("/a.mpd"), folder("d1"), false), chunk, null);
        loadable.load();
        loadable.cancelLoad();
        assertTrue(chunk.finished);
        assertEquals("/v1/1.m4s", read("d1", "v1/1.m4s"));
    }

    @Test
    public void failedSegmentReportsTheHttpErrorAndCanBeResumed() throws Exception {
        // This path now answers 404 with an empty body, so the German track fails on its second
        // segment.
        server.serve("/de/2.m4s", 404, "text/plain", new byte[0], Map.of());
        List<Intent> errors = new CopyOnWriteArrayList<>();
        // Errors are broadcast through LocalBroadcastManager, and the filter needs both the action
        // and the download category to receive them.
        IntentFilter filter = new IntentFilter(MessageHandler.ACTION_DOWNLOAD_ERROR);
        filter.addCategory(MessageHandler.INTENT_DOWNLOAD_CATEGORY);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                errors.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        DownloadServiceBinder binder = bind();
        binder.createDownload(prepareDash(binder, "d1", 1), true);

        awaitState(binder, "d1", Download.STATE_ERROR);
        Idle.until(() -> !errors.isEmpty());
        // The error intent carries the type, the HTTP status and the failing URL as extras.
        assertEquals(MessageHandler.ERROR_TYPE_HTTP_ERROR, errors.get(0).getIntExtra(MessageHandler.INTENT_DOWNLOAD_ERROR_TYPE, -1));
        assertEquals(404, errors.get(0).getIntExtra(MessageHandler.INTENT_DOWNLOAD_ERROR_HTTP_STATUS, -1));
        assertEquals(server.url("/de/2.m4s"), errors.get(0).getStringExtra(MessageHandler.INTENT_DOWNLOAD_ERROR_HTTP_URL));
        // The receiver is unregistered before the retry so later broadcasts are not collected.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);

        // The segment is served with content again, so resuming from ERROR should complete the
        // download.
        serve("/de/2.m4s");
        binder.resumeDownload("d1");
        awaitState(binder, "d1", Download.STATE_DONE);
        assertEquals("/de/2.m4s", read("d1", "de/2.m4s"));
    }

    @Test
    public void downloadsAreKeptAcrossServiceRestarts() throws Exception {
        DownloadServiceBinder binder = bind();
        binder.createDownload(prepareDash(binder, "d1", 1), true);
        awaitState(binder, "d1", Download.STATE_DONE);
        long size = binder.findDownloadById("d1").getDownloadedSize();
        // Destroying the first service and binding a new one forces the record to be read back
        // from storage. The state, size, selected track, track language and remote URL must all
        // survive.
        services.remove(0).destroy();

        Download kept = bind().findDownloadById("d1");
        assertEquals(Download.STATE_DONE, kept.getState());
        assertEquals(size, kept.getDownloadedSize());
        assertArrayEquals(new int[]{1}, kept.getSelectedAudioTracks());
        assertEquals("de", kept.getAudioTracks()[1].getLanguage());
        assertEquals(server.url("/a.mpd"), kept.getRemoteUrl());
    }

    @Test
    public void lowStorageKeepsDownloadsFromStarting() throws Exception {
        // 100 blocks of 4 KiB with one free: below 5 % of the disk.
        ShadowStatFs.registerStats(context.getFilesDir(), 100, 1, 1);
        DownloadServiceBinder binder = bind();
        binder.createDownload(prepareDash(binder, "d1", 0), true);

        // The storage_low event carries no id. d1 stays IDLE and no track folder is made.
        Idle.until(() -> events.contains("storage_low null"));
        assertEquals(Download.STATE_IDLE, stateOf(binder, "d1"));
        assertFalse(new File(folder("d1"), "v1").exists());
    }

    @Test
    public void thumbnailsAreDownloadedWithTheStreamAndShownOffline() throws Exception {
        // The three thumbnails sit at 0, 3000 and 6000 with widths 16, 32 and 48. A request for
        // 4_000_000 µs (4 s) falls in the 3000 slot, so the callback should give "32@3000000".
        byte[] bif = ThumbsTestFiles.bif(new long[]{0, 3_000, 6_000}, ThumbsTestFiles.png(16, 9), ThumbsTestFiles.png(32, 18), ThumbsTestFiles.png(48, 27));
        server.serve("/t.bif", 200, "application/octet-stream", bif, Map.of());
        ThumbnailDataTrack thumbnails = new ThumbnailDataTrack();
        thumbnails.setUrl(server.url("/t.bif"));
        Bundle bundle = new Bundle();
        bundle.putString("INTENT_URL", server.url("/a.mpd"));
        bundle.putString("INTENT_DOWNLOAD_ID", "d1");
        bundle.putString("INTENT_DOWNLOAD_FOLDER", folder("d1").getAbsolutePath());
        bundle.putParcelable(ThumbsPlugin.INTENT_THUMBNAILS_DATA, thumbnails);
        DownloadServiceBinder binder = bind();
        Download download = prepare(binder, bundle);
        download.setSelectedVideoTrackQuality(0);
        binder.createDownload(download, true);
        awaitState(binder, "d1", Download.STATE_DONE);
        // The thumbnail file is stored under a folder named after the host it came from.
        assertTrue(new File(folder("d1"), "127.0.0.1/t.bif").exists());
        String localManifest = binder.findDownloadById("d1").getLocalManifestUrl();
        server.close();

        PlayerController player = new PlayerView(context).getPlayerController();
        players.add(player);
        ArrayList<SideloadedTrack> tracks = new ArrayList<>();
        tracks.add(new SideloadedTrack.ThumbnailBuilder().url(thumbnails.getUrl()).get());
        // With the server closed, the player gets the download folder and the remote thumbnail
        // URL, so it has to resolve the thumbnails from the stored copy.
        player.open(new PlayerConfig.Builder(localManifest).downloadFolder(folder("d1").getAbsolutePath()).sideloadedTracks(tracks).get());
        List<String> shown = new CopyOnWriteArrayList<>();
        player.getComponent(ThumbnailProvider.class).getThumbnail(4_000_000L, new ThumbnailProvider.Callback() {
            @Override
            public void onThumbnailLoaded(long requestedUs, long actualUs, Bitmap thumbnail) {
                shown.add(thumbnail.getWidth() + "@" + actualUs);
            }

            @Override
            public void onThumbnailLoadError(long requestedUs, Exception e) {
                shown.add(String.valueOf(e));
            }
        }, ThumbsPlugin.THUMBNAIL_INDEX_CURRENT);
        Idle.until(() -> !shown.isEmpty());
        assertEquals("32@3000000", shown.get(0));
    }
}
