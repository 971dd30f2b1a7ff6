/*
 * Builds thumbnail providers that work without a running player. getProvider first tries each
 * side-loaded THUMBNAIL track, making a JPG-grid or VTT provider. Failing that, for DASH content
 * only, it wraps a DASH provider around a media source built from the config. Every result is a
 * ProviderWrapper: prepare starts a source-preparation thread and a scheduler thread, and the
 * scheduler blocks until the source reports prepared, so requests queued behind it run only after
 * preparation. FutureWrapper turns each request into a Future or callback call on the wrapped
 * provider, and destroy stops both threads and resets the prepared flag and track list.
 */
package com.branovex.sdk.thumbs;

import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.downloader.DownloadableResource;
import com.branovex.android.network.DataSourceFactory;
import com.branovex.android.network.DefaultDataSourceFactory;
import com.branovex.android.network.ModifierDataSourceFactory;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.player.ExtendedTrackSelector;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.models.PlayerModel;
import com.branovex.android.player.models.SideloadedTrack;
import com.branovex.android.player.models.ThumbnailDataTrack;
import com.branovex.android.thumbs.ExtensibleSdkElement;
import com.branovex.media3.common.C;
import com.branovex.media3.common.MediaItem;
import com.branovex.media3.common.Timeline;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.exoplayer.dash.DashMediaSource;
import com.branovex.media3.exoplayer.dash.manifest.DashManifest;
import com.branovex.media3.exoplayer.hls.HlsMediaSource;
import com.branovex.media3.exoplayer.smoothstreaming.SsMediaSource;
import com.branovex.media3.common.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class StandaloneThumbnailFactory {

    private StandaloneThumbnailFactory() {
    }

    /**
     * Creates a {@link StandaloneThumbnailProvider} for the given config.
     *
     * @param config The config to create the {@link StandaloneThumbnailProvider} for.
     * @return The {@link StandaloneThumbnailProvider} that provides thumbnails or null if no {@link StandaloneThumbnailProvider}
     * could be created. Note: Side-loaded tracks are prioritized! Meaning if you specify a side-loaded thumbnail track, that one
     * will be loaded, even if the content provides a thumbnail track itself!
     */
    @Nullable
    public static StandaloneThumbnailProvider getProvider(@NonNull PlayerConfig config) {
        // One data source factory and one request-modifier list are built per call, and both the
        // loader and any wrapper returned below use them.
        Pair<DataSourceFactory, List<RequestModifier>> dsFactoryAndModifiers = createDataSourceFactory();
        ThumbsPlugin.LoaderFactory loaderFactory = createLoaderFactory(dsFactoryAndModifiers.first);

        // Side-loaded thumbnail tracks are checked in list order and the first one that yields a
        // provider wins, so the content's own thumbnails are never consulted when a usable
        // side-loaded track exists.
        for (SideloadedTrack track : config.sideloadedTracks) {
            if (track.trackType == SideloadedTrack.Type.THUMBNAIL) {
                StandaloneThumbnailProvider provider = getProvider(track, loaderFactory, dsFactoryAndModifiers.second);
                if (provider != null) {
                    return provider;
                }
            }
        }

        // Content type 0 is DASH
        if (config.contentType == 0) {
            // Only content type 0 reaches the streaming path; any other type that has no usable
            // side-loaded track ends with null below.
            DASHThumbnailProvider thumbnailProvider = new DASHThumbnailProvider(loaderFactory, null, null);
            // Implicit index refresh is turned off before the provider is wrapped; the wrapper
            // calls refreshThumbnails(0) itself once the media source is prepared.
            thumbnailProvider.enableImplicitIndexRefresh(false);

            MediaSource mediaSource = createStreamingFormatMediaSource(dsFactoryAndModifiers.first, config);
            // A null source means the content type matched none of the streaming factories, so no
            // provider can be offered.
            if (mediaSource == null) {
                return null;
            } else {
                return new StreamingProviderWrapper(mediaSource, thumbnailProvider, config, dsFactoryAndModifiers.second);
            }
        }

        return null;
    }

    /**
     * Returns a {@link StandaloneThumbnailProvider} that is solely based on the url.
     * NOTE: This is not guaranteed to work for .jpg thumbnails in case they
     * are requested relative to the current playhead position!
     *
     * @param sideloadedTrack The side-loaded track to create the provider for.
     * @return The created {@link StandaloneThumbnailProvider} or null if no side-loaded thumbnail track was specified.
     */
    @Nullable
    public static StandaloneThumbnailProvider getProvider(@NonNull SideloadedTrack sideloadedTrack) {
        // Any track that is not a thumbnail track gives null without building a data source
        // factory.
        if(sideloadedTrack.trackType != SideloadedTrack.Type.THUMBNAIL) {
            return null;
        }

        Pair<DataSourceFactory, List<RequestModifier>> dsFactoryAndModifiers = createDataSourceFactory();
        ThumbsPlugin.LoaderFactory loaderFactory = createLoaderFactory(dsFactoryAndModifiers.first);

        return getProvider(sideloadedTrack, loaderFactory, dsFactoryAndModifiers.second);
    }

    @NonNull
    private static ThumbsPlugin.LoaderFactory createLoaderFactory(DataSourceFactory dataSourceFactory) {
        // Every provider made here gets its loader from this single place, so loader settings stay
        // the same across the JPG, VTT and DASH paths.
        return new ThumbsPlugin.LoaderFactory(dataSourceFactory, false, false);
    }

    @NonNull
    private static Pair<DataSourceFactory, List<RequestModifier>> createDataSourceFactory() {
        // The list starts empty, and the same list object is passed to the data source factory and
        // returned alongside it for the wrapper.
        final ArrayList<RequestModifier> requestModifiers = new ArrayList<>();
        ModifierDataSourceFactory dsFactory = new ModifierDataSourceFactory(
                new DefaultDataSourceFactory(PlayerSDK.getContext()),
                7,
                requestModifiers,
                Collections.emptyList());
        // Forces the factory to wrap every data source it creates.
        dsFactory.forceDataSourceWrap(true);
        return new Pair<>(dsFactory, requestModifiers);
    }

    @Nullable
    private static StandaloneThumbnailProvider getProvider(
            @NonNull SideloadedTrack track,
            ThumbsPlugin.LoaderFactory loaderFactory,
            List<RequestModifier> requestModifiers) {

        String thumbnailUrl = track.url;
        Uri thumbnailUrlUri = Uri.parse(track.url);

        // The thumbnail format and the parsed URL decide the type, and only types 1 and 2 are
        // handled; any other value returns null, so the public overloads fall through to the next
        // option.
        int type = ThumbsPlugin.getThumbnailType(track.thumbnailFormat, thumbnailUrlUri);
        switch (type) {
            case 1:
                // Grid width and height are narrowed with Math.toIntExact, which throws
                // ArithmeticException instead of truncating if a value does not fit in an int.
                JpgThumbnailProvider jpgThumbnailProvider = new JpgThumbnailProvider(loaderFactory, null, null,
                        thumbnailUrl, track.intervalMs, new Point(Math.toIntExact(track.gridWidth), Math.toIntExact(track.gridHeight)));
                return new JpgProviderWrapper(jpgThumbnailProvider, requestModifiers);
            case 2:
                VttThumbnailProvider vttThumbnailProvider = new VttThumbnailProvider(loaderFactory, null, null, thumbnailUrlUri);
                return new VttProviderWrapper(vttThumbnailProvider, requestModifiers);
        }

        return null;
    }

    @Nullable
    private static MediaSource createStreamingFormatMediaSource(DataSourceFactory dataSourceFactory, PlayerConfig config) {
        MediaSource.Factory mediaSourceFactory = null;
        // Maps content type 0, 1 and 2 to the DASH, HLS and SmoothStreaming factories; any other
        // type leaves the factory null and the method returns null.
        switch (config.contentType) {
            case 0:
                mediaSourceFactory = new DashMediaSource.Factory(dataSourceFactory);
                break;
            case 1:
                mediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory);
                break;
            case 2:
                mediaSourceFactory = new SsMediaSource.Factory(dataSourceFactory);
                break;
        }

        if (mediaSourceFactory != null) {
            // The media source is built only from the config's content URL, and all its requests
            // go through the given data source factory.
            return mediaSourceFactory.createMediaSource(new MediaItem.Builder().setUri(config.contentUrl).build());
        }
        return null;
    }

    /**
     * Adapts an AbstractThumbnailProvider to the standalone interface, running source preparation
     * and request scheduling on two threads it owns. Subclasses supply prepareSource and must end
     * up calling onPrepared, which releases every request held on the scheduler thread.
     */
    abstract static class ProviderWrapper extends ExtensibleSdkElement implements StandaloneThumbnailProvider,
            AbstractThumbnailProvider.ThumbnailInfoSource {
        private static final String TAG = "ProviderWrapper";
        /**
         * Guarded by synchronizing on the list itself; readers only get copies.
         */
        private final List<ThumbnailDataTrack> thumbnailDataTracks = new ArrayList<>();
        @NonNull
        private final List<ExtensibleSdkElement.Extension> extensions = new ArrayList<>();
        /**
         * Used both as the prepared flag and as the monitor that waiting threads block on until
         * onPrepared calls notifyAll.
         */
        private final AtomicBoolean prepared = new AtomicBoolean(false);
        private final PlayerConfig config;
        private final AbstractThumbnailProvider thumbnailProvider;
        private HandlerThread schedulerThread;
        private HandlerThread sourcePrepareThread;
        private Handler schedulerHandler;

        protected ProviderWrapper(@NonNull AbstractThumbnailProvider thumbnailProvider, @Nullable PlayerConfig config, @NonNull List<RequestModifier> requestModifiers) {
            super(requestModifiers);
            this.config = config; // may be null if we are based on side-loaded tracks only
            this.thumbnailProvider = thumbnailProvider;
            // Registers this wrapper as the provider's ThumbnailInfoSource, so the provider reads
            // info from the wrapper instead of from a player.
            this.thumbnailProvider.setThumbnailInfoSource(this);
        }

        protected AbstractThumbnailProvider getProvider() {
            return thumbnailProvider;
        }

        @Nullable
        public PlayerConfig getCurrentConfig() {
            return config;
        }

        @Override
        public synchronized void prepare() {
            // The prepare-thread field marks whether prepare already ran, so repeated calls,
            // including the implicit ones from getThumbnail, start the threads only once.
            if (sourcePrepareThread == null) {
                schedulerThread = new HandlerThread("SchedulerThread");
                schedulerThread.start();

                sourcePrepareThread = new HandlerThread("MediaSourcePrepareThread");
                sourcePrepareThread.start();
                Handler sourceHandler = new Handler(sourcePrepareThread.getLooper());
                // Extensions and source preparation run on their own thread, so a blocking
                // prepareSource never stalls the caller or the scheduler.
                sourceHandler.post(this::initialize);

                schedulerHandler = new Handler(schedulerThread.getLooper());
                // The first task on the scheduler blocks until onPrepared. Every FutureWrapper
                // later posted to the same handler runs only after it returns, so no upstream
                // request is made before the source is ready.
                schedulerHandler.post(() -> {
                    try {
                        waitForPrepared();
                    } catch (InterruptedException e) {
                        Log.e(TAG, "Error while preparing thumbnails. Dropping any pending thumbnail requests: " + e.getMessage());
                        // If the wait is interrupted, every queued request is dropped from the
                        // scheduler rather than run against an unprepared provider.
                        schedulerHandler.removeCallbacksAndMessages(null);
                    }
                });
            }
        }

        @Override
        public void addExtension(@NonNull Extension extension) {
            // Extensions are only read in initialize, so one added after prepare has already run
            // is never told onPrepare.
            extensions.add(extension);
        }

        /**
         * Runs on the source-preparation thread: extensions get onPrepare before the source starts
         * preparing.
         */
        private void initialize() {
            for (Extension extension : extensions) {
                extension.onPrepare(this);
            }

            prepareSource();
        }

        protected abstract void prepareSource();

        @Override
        public boolean cancelRequests(long positionFromUs, long positionToUs) {
            return thumbnailProvider.cancelRequests(positionFromUs, positionToUs);
        }

        /**
         * Sets the flag and wakes every waiter under the same monitor that the waitForPrepared
         * methods use. Without notifyAll, the scheduler task and any blocked get() would wait
         * forever.
         */
        protected void onPrepared() {
            synchronized (prepared) {
                prepared.set(true);
                prepared.notifyAll();
            }
            // After the flag is set, the provider is asked to refresh its thumbnails from index 0
            // so it picks up tracks stored by setThumbnailTracks.
            thumbnailProvider.refreshThumbnails(0);
        }

        protected void setThumbnailTracks(Collection<ThumbnailDataTrack> thumbnailDataTracks) {
            synchronized (this.thumbnailDataTracks) {
                // Replaces the whole list under the lock, so readers never see a mix of old and
                // new tracks.
                this.thumbnailDataTracks.clear();
                this.thumbnailDataTracks.addAll(thumbnailDataTracks);
            }
        }

        @Override
        public void addIndexRefreshListener(IndexRefreshListener listener) {
            thumbnailProvider.addIndexRefreshListener(listener);
        }

        @Override
        public void removeIndexRefreshListener(IndexRefreshListener listener) {
            thumbnailProvider.removeIndexRefreshListener(listener);
        }

        @Override
        public Future<ThumbnailProvider.ThumbnailResult> getThumbnail(long positionUs, int index, long positionToleranceUs) {
            // Calling getThumbnail also prepares the wrapper, so callers need not call prepare
            // first.
            prepare();
            return new FutureWrapper(thumbnailProvider, positionUs, index, positionToleranceUs, schedulerHandler, null);
        }

        @Override
        public void getThumbnail(long positionUs, ThumbnailProvider.Callback callback, int index, long positionToleranceUs) {
            prepare();
            new FutureWrapper(thumbnailProvider, positionUs, index, positionToleranceUs, schedulerHandler, callback);
        }

        @Nullable
        @Override
        public List<Long> getCuePointsList() {
            return null;
        }

        @Nullable
        @Override
        public Long getThumbnailPosition(long positionUs, int index) {
            return null;
        }

        /**
         * Waits at most waitMs for preparation and throws TimeoutException if the flag is still
         * false afterwards. A timeout that converts to 0 ms makes Object.wait wait with no limit.
         */
        private void waitForPrepared(long waitMs) throws InterruptedException, TimeoutException {
            synchronized (prepared) {
                if (!prepared.get()) {
                    prepared.wait(waitMs);
                    if (!prepared.get()) {
                        throw new TimeoutException("Couldn't prepare MediaSource in time!");
                    }
                }
            }
        }

        /**
         * Waits with no time limit; if woken while the flag is still false, it throws instead of
         * returning.
         */
        private void waitForPrepared() throws InterruptedException {
            synchronized (prepared) {
                if (!prepared.get()) {
                    prepared.wait();
                    if (!prepared.get()) {
                        throw new RuntimeException("Couldn't prepare ThumbnailProvider");
                    }
                }
            }
        }

        @Nullable
        @Override
        public DownloadableResource[] getDownloadableResources(String remoteManifestUrl, File basePath, Bundle bundle) {
            return new DownloadableResource[0];
        }

        @CallSuper
        @Override
        public void destroy() {
            super.destroy();
            // The provider is destroyed before the threads stop, so tasks still queued may run
            // against an already destroyed provider until quitSafely drains them.
            thumbnailProvider.destroy();

            if (sourcePrepareThread != null) {
                sourcePrepareThread.quitSafely();
                schedulerThread.quitSafely();
                // Removes any FutureWrapper tasks still waiting behind the prepare wait.
                schedulerHandler.removeCallbacksAndMessages(null);
            }

            // Clearing these fields means a later prepare call creates fresh threads and handlers.
            schedulerHandler = null;
            sourcePrepareThread = null;
            schedulerThread = null;

            for (Extension extension : extensions) {
                extension.onDestroy(this);
            }
            extensions.clear();
            // The flag is reset without notifyAll, so a new prepare cycle waits again for
            // onPrepared.
            this.prepared.set(false);
            synchronized (this.thumbnailDataTracks) {
                this.thumbnailDataTracks.clear();
            }
        }

        @Override
        public void setLoadingStrategy(@NonNull LoadingStrategy loadingStrategy) {
        }

        @Override
        public void setRequestQueuePosition(@NonNull ThumbnailProvider.RequestQueuePosition position) {
            thumbnailProvider.setRequestQueuePosition(position);
        }

        @Override
        public void cancelPendingRequests() {
            thumbnailProvider.cancelPendingRequests();
        }

        @Override
        public Collection<ThumbnailDataTrack> getThumbnailTracks() {
            synchronized (this.thumbnailDataTracks) {
                // Returns a read-only copy made under the lock, so callers can iterate it while
                // setThumbnailTracks replaces the list.
                return Collections.unmodifiableCollection(new ArrayList<>(this.thumbnailDataTracks));
            }
        }

        @Override
        public long getPlayerPositionUs() {
            // There is no player, so the playhead position is always reported as unset.
            return C.TIME_UNSET;
        }

        /**
         * One thumbnail request. The constructor posts it to the scheduler handler, and run
         * forwards it to the provider once the prepare wait has passed. Without a callback, the
         * upstream Future becomes the delegate that the Future methods use; with a callback, the
         * provider is called directly and no delegate is stored.
         */
        private final class FutureWrapper implements Future<ThumbnailProvider.ThumbnailResult>, Runnable {
            private static final int STATE_RUNNING = 1;
            private static final int STATE_COMPLETED = 2;
            private static final int STATE_CANCELLED = 3;
            private final AbstractThumbnailProvider thumbnailProvider;
            private final long positionUs;
            private final int thumbnailIndex;
            private final long positionToleranceUs;
            private final Handler handler;
            @Nullable
            private final ThumbnailProvider.Callback callback;
            @Nullable
            private Future<ThumbnailProvider.ThumbnailResult> delegate;
            /**
             * 0 means not yet started. It moves to running in the constructor, then to completed
             * after a successful get or to cancelled by cancel.
             */
            private int state = 0;

            FutureWrapper(AbstractThumbnailProvider thumbnailProvider, long positionUs, int thumbnailIndex, long positionToleranceUs, @NonNull Handler handler, @Nullable ThumbnailProvider.Callback callback) {
                this.thumbnailProvider = thumbnailProvider;
                this.positionUs = positionUs;
                this.thumbnailIndex = thumbnailIndex;
                this.positionToleranceUs = positionToleranceUs;
                this.callback = callback;
                this.handler = handler;

                // The task is posted before the state is set to running, so it is queued behind
                // the scheduler's prepare wait.
                handler.post(this);

                setState(STATE_RUNNING);
            }

            private void requestUpstreamThumbnail() {
                if (callback == null) {
                    getDelegate();
                } else {
                    thumbnailProvider.getThumbnail(positionUs, callback, thumbnailIndex, positionToleranceUs);
                }
            }

            private void setState(int state) {
                this.state = state;
                if (state == STATE_CANCELLED || state == STATE_COMPLETED) {
                    // Removing the posted task keeps a cancelled or finished request from reaching
                    // the provider later.
                    handler.removeCallbacks(this);
                }
            }

            @Override
            public void run() {
                requestUpstreamThumbnail();
            }

            @NonNull
            private synchronized Future<ThumbnailProvider.ThumbnailResult> getDelegate() {
                if (delegate == null) {
                    this.delegate = thumbnailProvider.getThumbnail(positionUs, thumbnailIndex, positionToleranceUs);
                }
                return delegate;
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                if (state == STATE_RUNNING) {
                    // Before the task has run there is nothing upstream to cancel, so removing the
                    // queued task is enough; after that, cancelling is left to the delegate.
                    if (delegate == null) {
                        setState(STATE_CANCELLED);
                        return true;
                    } else {
                        return delegate.cancel(mayInterruptIfRunning);
                    }
                } else {
                    return false;
                }
            }

            @Override
            public boolean isCancelled() {
                if (state == STATE_CANCELLED) {
                    return true;
                } else if (delegate != null) {
                    return delegate.isCancelled();
                }
                return false;
            }

            @Override
            public boolean isDone() {
                // The request counts as done when it was cancelled or completed locally, or when
                // the upstream Future reports done.
                return state == STATE_CANCELLED || state == STATE_COMPLETED ||
                        (delegate != null && delegate.isDone());
            }

            @Override
            public ThumbnailProvider.ThumbnailResult get() throws ExecutionException, InterruptedException {
                // Blocks until the source is prepared. If run has not made the delegate yet,
                // getDelegate makes it here on the caller's thread.
                waitForPrepared();
                if (state == STATE_CANCELLED) {
                    throw new CancellationException("Can't get cancelled future");
                }

                ThumbnailResult result = getDelegate().get();
                setState(STATE_COMPLETED);
                return result;
            }

            @Override
            public ThumbnailProvider.ThumbnailResult get(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
                // The same timeout is applied first to the prepare wait and then again to the
                // upstream Future, so the total wait can reach twice the given timeout.
                waitForPrepared(unit.toMillis(timeout));
                if (state == STATE_CANCELLED) {
                    throw new CancellationException("Can't get cancelled future");
                }

                ThumbnailResult result = getDelegate().get(timeout, unit);
                setState(STATE_COMPLETED);
                return result;
            }
        }
    }

    /**
     * Prepares a streaming media source and collects its DASH thumbnail tracks and duration before
     * marking the wrapper prepared.
     */
    final static class StreamingProviderWrapper extends ProviderWrapper {
        private final MediaSource mediaSource;
        /**
         * The same caller instance is used to prepare and to release the source.
         */
        private final MediaSource.MediaSourceCaller mediaSourceCallback;
        private long durationUs = C.TIME_UNSET;
        private long firstThumbnailWindowPositionMs = C.TIME_UNSET;

        StreamingProviderWrapper(@NonNull MediaSource mediaSource, @NonNull AbstractThumbnailProvider thumbnailProvider, @NonNull PlayerConfig config, @NonNull List<RequestModifier> requestModifiers) {
            super(thumbnailProvider, config, requestModifiers);
            this.mediaSource = mediaSource;
            this.mediaSourceCallback = this::onSourcePrepared;
        }

        /**
         * Called when the media source reports its timeline. Each period's window is read, and the
         * first duration and window position that are not unset are kept. Thumbnail tracks are
         * pulled from each DASH manifest into one model, then stored and announced through
         * onPrepared.
         */
        private void onSourcePrepared(MediaSource source, Timeline timeline) {
            synchronized (mediaSource) {
                Timeline.Period tmpPeriod = new Timeline.Period();
                Timeline.Window tmpWindow = new Timeline.Window();

                PlayerModel model = new PlayerModel();
                for (int i = 0; i < timeline.getPeriodCount(); i++) {
                    timeline.getPeriod(i, tmpPeriod, false);
                    timeline.getWindow(tmpPeriod.windowIndex, tmpWindow);

                    // Once set, the duration is only cleared by destroy; a window with an unset
                    // duration leaves the field unset so a later period can fill it.
                    if (this.durationUs == C.TIME_UNSET) {
                        this.durationUs = tmpWindow.durationUs;
                    }
                    if (this.firstThumbnailWindowPositionMs == C.TIME_UNSET) {
                        this.firstThumbnailWindowPositionMs = C.usToMs(tmpWindow.positionInFirstPeriodUs);
                    }

                    if (tmpWindow.manifest instanceof DashManifest) {
                        ExtendedTrackSelector.extractDashThumbnails((DashManifest) tmpWindow.manifest, timeline, model);
                    }
                }
                setThumbnailTracks(model.getThumbnailDataTracks());
                onPrepared();
            }
        }

        @Override
        protected void prepareSource() {
            // Passing null as the second argument starts preparation without a transfer listener;
            // onSourcePrepared receives the result.
            this.mediaSource.prepareSource(mediaSourceCallback, null);
        }

        @Override
        public long getContentDurationUs() {
            return durationUs;
        }

        @Override
        public void destroy() {
            super.destroy();

            // The source is released after the base destroy has stopped the threads and cleared
            // the tracks.
            this.mediaSource.releaseSource(mediaSourceCallback);

            this.durationUs = C.TIME_UNSET;
            this.firstThumbnailWindowPositionMs = C.TIME_UNSET;
        }
    }


    /**
     * A VTT-based wrapper has no source to prepare, so preparation finishes at once.
     */
    final static class VttProviderWrapper extends ProviderWrapper {

        VttProviderWrapper(@NonNull VttThumbnailProvider thumbnailProvider, @NonNull List<RequestModifier> requestModifiers) {
            super(thumbnailProvider, null, requestModifiers);
        }

        @Override
        public long getContentDurationUs() {
            // No content duration is known for a VTT track, so 0 is reported.
            return 0L;
        }

        @Override
        protected void prepareSource() {
            // Preparation finishes at once because the VTT provider loads its own index.
            onPrepared();
        }
    }

    final static class JpgProviderWrapper extends ProviderWrapper {
        /**
         * The largest position requested so far, which also serves as the reported content
         * duration.
         */
        long requestedPositionUs = C.TIME_UNSET;

        JpgProviderWrapper(@NonNull JpgThumbnailProvider provider, @NonNull List<RequestModifier> requestModifiers) {
            super(provider, null, requestModifiers);
        }

        @Override
        public long getContentDurationUs() {
            // With no real duration, the furthest requested position stands in for the duration
            // the provider reads.
            return requestedPositionUs;
        }

        @Override
        protected void prepareSource() {
            onPrepared();
        }

        void updateRequestedPosition(long positionUs) {
            // Only a position beyond every earlier request changes the value and reloads the
            // index. For example, requests at 10 s and then 4 s reload once and keep 10,000,000
            // µs.
            if (positionUs > requestedPositionUs) {
                requestedPositionUs = positionUs;
                try {
                    // A failing reload is ignored so the thumbnail request itself still goes
                    // ahead.
                    getProvider().reloadIndex();
                } catch (Exception ignore) { }
            }
        }

        @Override
        public Future<ThumbnailProvider.ThumbnailResult> getThumbnail(long positionUs, int index, long positionToleranceUs) {
            // The position is recorded before the request is queued, so the index reflects it when
            // the request runs.
            updateRequestedPosition(positionUs);
            return super.getThumbnail(positionUs, index, positionToleranceUs);
        }

        @Override
        public void getThumbnail(long positionUs, ThumbnailProvider.Callback callback, int index, long positionToleranceUs) {
            updateRequestedPosition(positionUs);
            super.getThumbnail(positionUs, callback, index, positionToleranceUs);
        }
    }
}
