/* Part of the stand-in for the media3 fork's engine (com.branovex.media3): the manifest loading shared by this engine's DASH, HLS and Smooth Streaming sources. */
package com.branovex.media3.exoplayer.source;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.MediaItem;
import com.branovex.media3.common.ParserException;
import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.datasource.TransferListener;
import com.branovex.media3.exoplayer.upstream.CmcdConfiguration;
import com.branovex.media3.exoplayer.upstream.Loader;
import com.branovex.media3.exoplayer.upstream.RetryCounter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A source whose structure comes from a manifest. Preparing loads the manifest through a
 * DataSource of the given factory on a loading thread (with the player's transfer listener, and
 * CMCD headers when configured), parses it there, and hands it to {@link #onManifestLoaded} on the
 * source thread, where the subclass publishes its timeline. Failed loads are retried as the
 * manifest retry counter says; a final failure first asks the source error listener for another
 * manifest, else it is kept and thrown from maybeThrowSourceInfoRefreshError (so the player
 * reports it). Load events go to the source's event listeners (data type C.DATA_TYPE_MANIFEST).
 * A source made from a parsed manifest uses it directly.
 */
public abstract class ManifestLoadingMediaSource<M> extends BaseMediaSource {

    protected final MediaItem mediaItem;
    @Nullable private final M sideloadedManifest;
    @Nullable private final DataSource.Factory manifestDataSourceFactory;
    private final RetryCounter manifestRetryCounter;
    @Nullable private final CmcdConfiguration cmcdConfiguration;
    @Nullable private final SourceErrorListener sourceErrorListener;
    private final Runnable reloadTask = this::startManifestLoad;

    protected Uri manifestUri;
    @Nullable protected M manifest;
    /** elapsedRealtime when the current manifest finished loading. */
    protected long manifestLoadCompletedRealtimeMs = C.TIME_UNSET;
    @Nullable private TransferListener transferListener;
    @Nullable private ExecutorService loader;
    private int loadGeneration;
    private boolean loading;
    private boolean usingFallback;
    @Nullable private IOException fatalError;

    protected ManifestLoadingMediaSource(MediaItem mediaItem, @Nullable M sideloadedManifest,
            @Nullable DataSource.Factory manifestDataSourceFactory, @Nullable RetryCounter manifestRetryCounter,
            @Nullable CmcdConfiguration cmcdConfiguration, @Nullable SourceErrorListener sourceErrorListener) {
        this.mediaItem = mediaItem;
        this.sideloadedManifest = sideloadedManifest;
        this.manifestDataSourceFactory = manifestDataSourceFactory;
        this.manifestRetryCounter = manifestRetryCounter != null ? manifestRetryCounter.copy() : new RetryCounter(3, 1000);
        this.cmcdConfiguration = cmcdConfiguration;
        this.sourceErrorListener = sourceErrorListener;
        this.manifestUri = mediaItem.localConfiguration != null ? mediaItem.localConfiguration.uri : Uri.EMPTY;
    }

    /** Parses a loaded manifest (on the loading thread). */
    protected abstract M parseManifest(Uri uri, InputStream inputStream) throws IOException;

    /** Takes a (re)loaded manifest on the source thread: publishes the timeline, schedules reloads. */
    protected abstract void onManifestLoaded(M manifest, boolean isReload);

    @Override
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        transferListener = mediaTransferListener;
        fatalError = null;
        usingFallback = false;
        if (sideloadedManifest != null) {
            manifest = sideloadedManifest;
            manifestLoadCompletedRealtimeMs = SystemClock.elapsedRealtime();
            onManifestLoaded(sideloadedManifest, false);
        } else {
            loader = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "StandInManifestLoader");
                thread.setDaemon(true);
                return thread;
            });
            startManifestLoad();
        }
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        if (fatalError != null) {
            throw fatalError;
        }
    }

    @Override
    protected void releaseSourceInternal() {
        loadGeneration++;
        loading = false;
        Handler handler = getSourceHandler();
        if (handler != null) {
            handler.removeCallbacks(reloadTask);
        }
        if (loader != null) {
            loader.shutdownNow();
            loader = null;
        }
        manifest = null;
        fatalError = null;
        manifestRetryCounter.reset();
    }

    /** Loads the manifest again after the delay (live refresh). */
    protected final void scheduleManifestReload(long delayMs) {
        Handler handler = getSourceHandler();
        if (handler != null && loader != null) {
            handler.removeCallbacks(reloadTask);
            handler.postDelayed(reloadTask, Math.max(0, delayMs));
        }
    }

    /** Starts loading the manifest now (if no load runs). */
    protected final void startManifestLoad() {
        ExecutorService executor = loader;
        if (executor == null || loading || manifestDataSourceFactory == null) {
            return;
        }
        loading = true;
        int generation = loadGeneration;
        boolean isReload = manifest != null;
        Uri uri = manifestUri;
        int attempt = manifestRetryCounter.getCurrentAttempt();
        int maxAttempts = manifestRetryCounter.maxAttempts;
        Map<String, String> headers = cmcdConfiguration != null
                ? cmcdConfiguration.createHttpRequestHeaders("m") : Collections.emptyMap();
        DataSpec dataSpec = new DataSpec.Builder().setUri(uri).setHttpRequestHeaders(headers)
                .setFlags(DataSpec.FLAG_ALLOW_GZIP).build();
        long loadTaskId = LoadEventInfo.getNewId();
        long startMs = SystemClock.elapsedRealtime();
        MediaSourceEventListener.EventDispatcher dispatcher = createEventDispatcher(null);
        MediaLoadData loadData = new MediaLoadData(C.DATA_TYPE_MANIFEST);
        dispatcher.loadStarted(new LoadEventInfo(loadTaskId, dataSpec, uri, Collections.emptyMap(), startMs, 0, 0,
                attempt, maxAttempts), loadData);
        try {
            executor.execute(() -> {
                DataSource dataSource = manifestDataSourceFactory.createDataSource();
                if (transferListener != null) {
                    dataSource.addTransferListener(transferListener);
                }
                Map<String, List<String>> responseHeaders = Collections.emptyMap();
                long bytesLoaded = 0;
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    Uri loadedUri;
                    try {
                        dataSource.open(dataSpec);
                        byte[] buffer = new byte[16 * 1024];
                        int read;
                        while ((read = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                            out.write(buffer, 0, read);
                        }
                        loadedUri = dataSource.getUri() != null ? dataSource.getUri() : uri;
                        responseHeaders = dataSource.getResponseHeaders();
                    } finally {
                        closeQuietly(dataSource);
                    }
                    bytesLoaded = out.size();
                    // The whole manifest is buffered in memory and parsed only after the read
                    // ends. media3's ParsingLoadable instead parses while it reads, from a
                    // DataSourceInputStream.
                    M parsed = parseManifest(loadedUri, new ByteArrayInputStream(out.toByteArray()));
                    LoadEventInfo info = new LoadEventInfo(loadTaskId, dataSpec, loadedUri, responseHeaders, startMs,
                            SystemClock.elapsedRealtime() - startMs, bytesLoaded, attempt, maxAttempts);
                    runOnSourceThread(() -> onLoadCompleted(generation, parsed, isReload, info, loadData));
                } catch (Throwable t) {
                    IOException error = t instanceof IOException ? (IOException) t : new Loader.UnexpectedLoaderException(t);
                    Map<String, List<String>> headersSoFar = responseHeaders;
                    long loadedSoFar = bytesLoaded;
                    runOnSourceThread(() -> onLoadError(generation, error, isReload, dataSpec, uri, headersSoFar,
                            startMs, loadedSoFar, loadData));
                }
            });
        } catch (RuntimeException e) {
            loading = false;
        }
    }

    /**
     * Loads another resource the manifest needs (e.g. an HLS media playlist), on the loading
     * thread, the same way as the manifest.
     */
    protected final byte[] loadBytes(Uri uri) throws IOException {
        // Unlike media3's HLS playlist tracker, which loads media playlists through a Loader and
        // reports load events for them, this stub reads the bytes directly on the calling thread.
        // It makes no retries and sends no load events.
        if (manifestDataSourceFactory == null) {
            throw new IOException("No data source for " + uri);
        }
        DataSource dataSource = manifestDataSourceFactory.createDataSource();
        if (transferListener != null) {
            dataSource.addTransferListener(transferListener);
        }
        Map<String, String> headers = cmcdConfiguration != null
                ? cmcdConfiguration.createHttpRequestHeaders("m") : Collections.emptyMap();
        DataSpec dataSpec = new DataSpec.Builder().setUri(uri).setHttpRequestHeaders(headers)
                .setFlags(DataSpec.FLAG_ALLOW_GZIP).build();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            dataSource.open(dataSpec);
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            closeQuietly(dataSource);
        }
    }

    private static void closeQuietly(DataSource dataSource) {
        try {
            dataSource.close();
        } catch (IOException e) {
            // Ignored.
        }
    }

    private void onLoadCompleted(int generation, M parsed, boolean isReload, LoadEventInfo info, MediaLoadData loadData) {
        if (generation != loadGeneration) {
            return;
        }
        loading = false;
        manifestRetryCounter.reset();
        manifest = parsed;
        manifestLoadCompletedRealtimeMs = SystemClock.elapsedRealtime();
        createEventDispatcher(null).loadCompleted(info, loadData);
        onManifestLoaded(parsed, isReload);
    }

    private void onLoadError(int generation, IOException error, boolean isReload, DataSpec dataSpec, Uri uri,
            Map<String, List<String>> responseHeaders, long startMs, long bytesLoaded, MediaLoadData loadData) {
        if (generation != loadGeneration) {
            return;
        }
        loading = false;
        int attempt = manifestRetryCounter.getCurrentAttempt();
        int maxAttempts = manifestRetryCounter.maxAttempts;
        boolean isParseError = error instanceof ParserException;
        long retryDelayMs = isParseError ? -1 : manifestRetryCounter.attempt();
        LoadEventInfo info = new LoadEventInfo(LoadEventInfo.getNewId(), dataSpec, uri, responseHeaders, startMs,
                SystemClock.elapsedRealtime() - startMs, bytesLoaded, retryDelayMs == -1 ? maxAttempts : attempt,
                maxAttempts);
        createEventDispatcher(null).loadError(info, loadData, error, false);
        if (retryDelayMs != -1) {
            scheduleManifestReload(retryDelayMs);
            return;
        }
        if (sourceErrorListener != null) {
            SourceErrorListener.SourceData next = sourceErrorListener.onSourceError(uri.toString(), error, attempt);
            if (next != null) {
                if (next.switchType == SourceErrorListener.SwitchType.Restart) {
                    fatalError = new ManifestFallbackException(ManifestFallbackException.Type.Restarting,
                            next.manifestUrl, error);
                } else {
                    manifestUri = Uri.parse(next.manifestUrl);
                    usingFallback = true;
                    manifestRetryCounter.reset();
                    startManifestLoad();
                }
                return;
            }
        }
        if (isParseError && usingFallback) {
            fatalError = new ManifestFallbackException(ManifestFallbackException.Type.Parsing, uri.toString(), error);
        } else {
            fatalError = error;
        }
    }
}
