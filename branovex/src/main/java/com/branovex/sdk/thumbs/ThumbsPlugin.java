package com.branovex.sdk.thumbs;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;
import com.branovex.android.downloader.Downloadable;
import com.branovex.android.downloader.DownloadableResource;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.network.DataSourceFactory;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerListener;
import com.branovex.android.player.PlayerControllerPlugin;
import com.branovex.android.player.PlayerListener;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.PlayerViewPlugin;
import com.branovex.android.player.TrackRendererPlugin;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.SideloadedTrack;
import com.branovex.android.player.models.ThumbnailDataTrack;
import com.branovex.android.utils.ViewScanner;
import com.branovex.logutils.Log;
import com.branovex.media3.exoplayer.RendererCapabilities;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Plugin that provides thumbnails for seek positions. The thumbnails can be displayed with
 * {@link com.branovex.sdk.thumbs.DefaultThumbnailView}.
 */
public class ThumbsPlugin extends Plugin {
    /**
     * Default {@link LoadingStrategy}.
     *
     * It loads thumbnails around the seek position in waves: first at 1 minute intervals, then at
     * 15 second intervals, and finally one thumbnail at a time.
     */
    public static final LoadingStrategy DEFAULT_LOADING_STRATEGY =
        new LoadingStrategy.Builder()
            .loadStartDelayMs(Long.MIN_VALUE + 1)
            .addTimeWave(1, TimeUnit.MINUTES)
            .addTimeWave(15, TimeUnit.SECONDS)
            .addStepWave(1)
            .get();

    /**
     * This strategy loads the entire track one thumbnail at a time, starting without delay.
     */
    public static final LoadingStrategy SEQUENTIAL_LOADING_STRATEGY =
        new LoadingStrategy.Builder()
            .loadStartDelayMs(0)
            .addStepWave(1)
            .get();

    /**
     * This strategy has no waves, so no thumbnails are prefetched.
     */
    public static final LoadingStrategy EMPTY_LOADING_STRATEGY =
        new LoadingStrategy.Builder().get();

    public static boolean DEBUG = false;

    private static final String TAG = "ThumbsPlugin";

    @IdRes
    public static final int PRESTO_DEFAULT_THUMBNAIL_VIEW = R.id.presto_default_thumbnail_view;

    public static final String INTENT_THUMBNAILS_DATA = "com.branovex.thumbnail.data";

    /**
     * Requests the current thumbnail.
     */
    public static final int THUMBNAIL_INDEX_CURRENT = 0;

    /**
     * Requests the thumbnail after the current one.
     */
    public static final int THUMBNAIL_INDEX_NEXT = 1;

    /**
     * Requests the thumbnail closest to the position.
     */
    public static final int THUMBNAIL_INDEX_CLOSEST = 2;

    private static int loadThreadCount = 2;

    /**
     * Specifies if disk caching is enabled. Default is {@link DiskCacheMode#DISABLED}.
     */
    public enum DiskCacheMode {
        /**
         * Disk caching disabled.
         */
        DISABLED,
        /**
         * Thumbnails are cached on disk and the cache is cleaned up.
         */
        ENABLED_CLEANUP,
        /**
         * Thumbnails are cached on disk and the cache is retained.
         */
        ENABLED_RETAIN
    }

    /**
     * Sets the disk cache mode. By default disk cache is disabled.
     * Call this before the content is opened.
     *
     * @param diskCacheMode mode in which disk caching will work
     */
    public static void setDiskCacheMode(@NonNull DiskCacheMode diskCacheMode) {
        if (diskCacheMode == null) {
            throw new IllegalArgumentException("DiskCacheMode must be non-null");
        }
        ThumbsPlugin.diskCacheMode = diskCacheMode;
    }

    private static volatile DiskCacheMode diskCacheMode = DiskCacheMode.DISABLED;

    @NonNull public static DiskCacheMode getDiskCacheMode() {
        return diskCacheMode;
    }

    private @NonNull LoadingStrategy loadingStrategy = DEFAULT_LOADING_STRATEGY;

    /**
     * Plugin for displaying thumbnails when seeking. If you want to display the thumbnails differently, please register
     * only the {@link com.branovex.sdk.thumbs.ThumbnailProvider} component and hook up its callbacks in the implementation of your choice.
     *
     * @param useDefaultView whether {@link com.branovex.sdk.thumbs.DefaultThumbnailView} is attached to the player UI. You can
     *                       request an instance of {@link ThumbnailProvider} later if you want to use a different (or custom) thumbnail view.
     */
    public ThumbsPlugin(boolean useDefaultView) {
        this.useDefaultView = useDefaultView;
    }

    private final boolean useDefaultView;

    @Override protected void register() {
        PlayerSDK.register(new ThumbnailPlayerControllerPlugin(loadingStrategy));
        PlayerSDK.register(new ThumbnailsDownloaderPlugin());
        PlayerSDK.register(new ThumbnailsTrackRendererPlugin());
        if (useDefaultView) {
            PlayerSDK.register(new ThumbnailViewPlugin());
        }
    }

    /**
     * Sets the loading strategy used to prefetch thumbnail preview images.
     * The default is {@link #DEFAULT_LOADING_STRATEGY}.
     * @param loadingStrategy the policy to use for loading of the preview images
     */
    public void setLoadingStrategy(@NonNull LoadingStrategy loadingStrategy) {
        if (loadingStrategy == null) {
            throw new IllegalArgumentException("LoadingStrategy must be non-null");
        }
        if (!loadingStrategy.iterator().hasNext()) {
            Log.i(TAG, "Using strategy with no waves. No thumbnails will be prefetched.");
        }
        this.loadingStrategy = loadingStrategy;
    }

    @NonNull @Override public String getId() {
        return "thumbnails";
    }

    /**
     * Creates a ThumbnailProvider for the given {@link ThumbnailDataTrack}.
     *
     * @param playerController a player controller for which the provider is created (used for e.g. {@link PlayerController#getDataSourceFactory()})
     * @param thumbnailData the {@link ThumbnailDataTrack} describing the location of the thumbnails
     * @param initialLoadStrategy the initial loading strategy
     * @param manifestUrl the url of the media manifest is used to resolve relative thumbnail paths.
     * @return a ThumbnailProvider for the given ThumbnailData or <code>null</code> if cannot create
     * provider (if the type is unknown or not supported)
     */
    @Nullable public static ThumbnailProvider createProvider(@NonNull PlayerController playerController, @NonNull ThumbnailDataTrack thumbnailData,
                                                 @NonNull LoadingStrategy initialLoadStrategy, @Nullable String manifestUrl) {
        return createProvider(playerController, thumbnailData, initialLoadStrategy, manifestUrl, null);
    }

    /**
     * Creates a ThumbnailProvider for the given {@link ThumbnailDataTrack}.
     *
     * @param playerController a player controller for which the provider is created (used for e.g. {@link PlayerController#getDataSourceFactory()})
     * @param thumbnailData the {@link ThumbnailDataTrack} describing the location of the thumbnails
     * @param initialLoadStrategy the initial loading strategy
     * @param manifestUrl the url of the media manifest is used to resolve relative thumbnail paths.
     * @param factory can be null if default factory is used
     * @return a ThumbnailProvider for the given ThumbnailData or <code>null</code> if cannot create
     * provider (if the type is unknown or not supported)
     */
    @Nullable public static ThumbnailProvider createProvider(@NonNull PlayerController playerController, @NonNull ThumbnailDataTrack thumbnailData,
                                                             @NonNull LoadingStrategy initialLoadStrategy, @Nullable String manifestUrl, @Nullable ThumbnailLoader.Factory factory) {
        String url = thumbnailData.getAbsoluteUrl(manifestUrl);
        Uri baseUrl = Uri.parse(url);
        ThumbnailProvider provider = null;
        if (factory == null) {
            factory = getLoaderFactory(playerController);
        }
        switch (getThumbnailType(thumbnailData.getType(), baseUrl)) {
            case 2: // WebVTT
                provider = new VttThumbnailProvider(factory, playerController, initialLoadStrategy, baseUrl);
                break;
            case 3: // BIF
                provider = new BifThumbnailProvider(factory, playerController, baseUrl);
                break;
            case 1: // JPG grid
                provider = new JpgThumbnailProvider(factory, playerController, initialLoadStrategy, url, thumbnailData.getTimeMs(), new Point(thumbnailData.getGridWidth(), thumbnailData.getGridHeight()));
                break;
            case 0: // type could not be detected
                throw new IllegalArgumentException("Unable to infer the type of thumbnails from " + url + ". Please specify the ThumbnailData.type explicitly");
            default:
                break;
        }

        return provider;
    }


    public static int getThumbnailLoadThreads() {
        return loadThreadCount;
    }

    /**
     * Sets the number of threads which are used to load and process the thumbnails ahead of time
     * defaults to 2.
     *
     * @param loadThreadCount a number larger than 0, a high number is not recommended
     */
    public static void setThumbnailLoadThreads(int loadThreadCount) {
        if (loadThreadCount <= 0) {
            throw new IllegalArgumentException("Thread count must be positive, it is: " + loadThreadCount);
        }
        if (loadThreadCount > 10) {
            Log.w(TAG, "Using " + loadThreadCount + " threads for thumbnail loading.");
        }
        ThumbsPlugin.loadThreadCount = loadThreadCount;
    }

    private static class ThumbnailsDownloaderPlugin implements Downloadable {
        @Nullable @Override public DownloadableResource[] getResources(String baseUri, File targetFolder, Bundle downloadParameters) {
            ThumbnailDataTrack thumbnailData = downloadParameters.getParcelable(INTENT_THUMBNAILS_DATA);
            String manifestUrl = downloadParameters.getString("INTENT_URL");
            if (thumbnailData == null || manifestUrl == null) {
                return null;
            }
            PlayerController dummyController = new PlayerController(PlayerSDK.getContext());
            try {
                ThumbnailProvider provider =
                        createProvider(dummyController, thumbnailData, SEQUENTIAL_LOADING_STRATEGY, manifestUrl);
                if (provider == null) {
                    return null;
                }
                return provider.getDownloadableResources(baseUri, targetFolder, downloadParameters);
            } catch (Exception e) {
                Log.e(TAG, "Error while creating thumbnail download resource: " + e.getMessage());
                return null;
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    static int getThumbnailType(int type, Uri url) {
        // 0 means the type is detected from the file extension
        if (type == 0) {
            String fileName = url.getLastPathSegment().toLowerCase(Locale.ROOT);
            if (fileName.endsWith(".bif")) {
                type = 3;
            } else if (fileName.endsWith(".vtt")) {
                type = 2;
            } else if (fileName.endsWith(".jpg")) {
                type = 1;
            }
        }
        return type;
    }

    @NonNull static ThumbnailDataTrack getThumbnailDataTrack(SideloadedTrack thumbnailTrack) {
        ThumbnailDataTrack thumbnailData  = new ThumbnailDataTrack();
        thumbnailData.setType(thumbnailTrack.thumbnailFormat);
        thumbnailData.setUrl(thumbnailTrack.url);
        thumbnailData.setGridWidth((int) thumbnailTrack.gridWidth);
        thumbnailData.setGridHeight((int) thumbnailTrack.gridHeight);
        thumbnailData.setTimeMs(thumbnailTrack.intervalMs);
        thumbnailData.setSideloaded(true);
        return thumbnailData;
    }

    private static @NonNull LoaderFactory getLoaderFactory(@NonNull PlayerController playerController) {
        boolean enableCache;
        boolean retainCache;
        switch (getDiskCacheMode()) {
            case ENABLED_CLEANUP:
                enableCache = true;
                retainCache = false;
                break;
            case ENABLED_RETAIN:
                enableCache = true;
                retainCache = true;
                break;
            default:
            case DISABLED:
                enableCache = false;
                retainCache = false;
                break;
        }
        return new LoaderFactory(playerController.getDataSourceFactory(), enableCache, retainCache);
    }

    private static class ThumbnailPlayerControllerPlugin implements PlayerControllerPlugin {
        @NonNull private final LoadingStrategy loadingStrategy;

        public ThumbnailPlayerControllerPlugin(@NonNull LoadingStrategy loadingStrategy) {
            this.loadingStrategy = loadingStrategy;
        }

        @Nullable @Override public Component create(PlayerController playerController) {
            return new ThumbnailPlayerControllerComponent(playerController, loadingStrategy);
        }
    }

    static class ThumbnailPlayerControllerComponent implements PlayerControllerPlugin.VisualComponent, ThumbnailProvider, PlayerControllerListener {
        @NonNull private final PlayerController playerController;
        private ThumbnailProvider delegate;
        private DefaultThumbnailView thumbnailView;

        @NonNull private LoadingStrategy pendingLoadingStrategy;
        @Nullable private RequestQueuePosition pendingQueuePosition;

        private final PlayerListener playerModelChangedListener = new AbstractPlayerListener() {
            @Override public void onPlayerModelChanged() {
               updateDelegateFromPlayerModel();
            }
        };

        ThumbnailPlayerControllerComponent(@NonNull PlayerController playerController,
                                           @NonNull LoadingStrategy initialLoadingStrategy) {
            this.playerController = playerController;
            playerController.addPlayerControllerListener(this);
            playerController.addPlayerListener(playerModelChangedListener);

            thumbnailView = null;
            pendingLoadingStrategy = initialLoadingStrategy;
            pendingQueuePosition = null;
        }

        private void updateDelegateFromPlayerModel() {
            if (delegate != null) {
                return;
            }
            List<ThumbnailDataTrack> thumbnailTrackList = playerController.getThumbnailTracks();
            if (thumbnailTrackList.isEmpty()) {
                return;
            }
            delegate = new DASHThumbnailProvider(getLoaderFactory(playerController), playerController, pendingLoadingStrategy);
            if (pendingQueuePosition != null) {
                delegate.setRequestQueuePosition(pendingQueuePosition);
            }
        }

        @NonNull @Override public Class id() {
            return ThumbnailProvider.class;
        }

        @Override public void onRelease(PlayerController playerController) {
            if (thumbnailView != null) {
                thumbnailView.clear();
            }
            if (delegate != null) {
                delegate.destroy();
                delegate = null;
            }
        }

        @Override public void onDestroy(@NonNull PlayerController playerController) {
            if (delegate != null) {
                delegate.destroy();
                delegate = null;
            }
            playerController.removePlayerControllerListener(this);
            playerController.removePlayerListener(playerModelChangedListener);
        }

        @Override
        public void onOpenBundle(@NonNull PlayerController playerController, @NonNull Bundle bundle) {

        }

        @Override public void onOpenState(PlayerController playerController, PlayerConfig config) {
            List<SideloadedTrack> sideloadedTracks = config.sideloadedTracks;
            String originalUrl = config.contentUrl;

            for (SideloadedTrack thumbnailTrack : sideloadedTracks) {
                if (thumbnailTrack.trackType != SideloadedTrack.Type.THUMBNAIL) {
                    continue;
                }
                ThumbnailDataTrack thumbnailData  = getThumbnailDataTrack(thumbnailTrack);
                delegate = createProvider(playerController, thumbnailData, pendingLoadingStrategy, originalUrl);
                if (delegate != null && pendingQueuePosition != null) {
                    delegate.setRequestQueuePosition(pendingQueuePosition);
                }
                playerController.addThumbnailTrack(thumbnailData);
                break;
            }
        }

        @Override public void getThumbnail(long position, Callback callback, int thumbnailIndex) {
            if (delegate != null) {
                delegate.getThumbnail(position, callback, thumbnailIndex);
            }
        }

        @Override @Nullable public Future<ThumbnailResult> getThumbnail(long positionMillis, int thumbnailIndex) {
            if (delegate != null) {
                return delegate.getThumbnail(positionMillis, thumbnailIndex);
            }
            return null;
        }

        @Override @Nullable public Future<ThumbnailResult> getThumbnail(long position, int thumbnailIndex, long thumbnailInterval) {
            if (delegate != null) {
                return delegate.getThumbnail(position, thumbnailIndex, thumbnailInterval);
            }
            return null;
        }

        @Override public void getThumbnail(long position, Callback callback, int thumbnailIndex, long thumbnailInterval) {
            if (delegate != null) {
                delegate.getThumbnail(position, callback, thumbnailIndex, thumbnailInterval);
            }
        }

        @Override @Nullable public List<Long> getCuePointsList() {
            if (delegate != null) {
                return delegate.getCuePointsList();
            }
            return null;
        }

        @Nullable @Override public Long getThumbnailPosition(long position, int thumbnailIndex) {
            if (delegate != null) {
                return delegate.getThumbnailPosition(position, thumbnailIndex);
            }
            return null;
        }

        @Override public boolean cancelRequests(long from, long to) {
            if (delegate != null) {
                return delegate.cancelRequests(from, to);
            }
            return false;
        }

        @Override public void destroy() {
            if (delegate != null) {
                delegate.destroy();
                delegate = null;
            }
        }

        @Override public void setLoadingStrategy(@NonNull LoadingStrategy loadingStrategy) {
            if (loadingStrategy == null) {
                throw new IllegalArgumentException("LoadingStrategy can't be null!");
            }
            if (delegate != null) {
                delegate.setLoadingStrategy(loadingStrategy);
            }
            pendingLoadingStrategy = loadingStrategy;
        }

        @Override public void setRequestQueuePosition(@NonNull RequestQueuePosition requestQueuePosition) {
            if (requestQueuePosition == null) {
                throw new IllegalArgumentException("queuePosition can't be null!");
            }
            if (delegate != null) {
                delegate.setRequestQueuePosition(requestQueuePosition);
            }
            pendingQueuePosition = requestQueuePosition;
        }

        @Override public void cancelPendingRequests() {
            if (delegate != null) {
                delegate.cancelPendingRequests();
            }
        }

        @Override public void addIndexRefreshListener(IndexRefreshListener indexRefreshListener) {
            if (delegate != null) {
                delegate.addIndexRefreshListener(indexRefreshListener);
            }
        }

        @Override public void removeIndexRefreshListener(IndexRefreshListener indexRefreshListener) {
            if (delegate != null) {
                delegate.removeIndexRefreshListener(indexRefreshListener);
            }
        }

        @Nullable @Override
        public DownloadableResource[] getDownloadableResources(String baseUri, File targetFolder, Bundle downloadParameters) {
            if (delegate != null) {
                return delegate.getDownloadableResources(baseUri, targetFolder, downloadParameters);
            }
            return null;
        }

        @Override public void onComponentViewsChanged(@NonNull PlayerController playerController) {
            DefaultThumbnailView v = (DefaultThumbnailView) playerController.getComponentView(PRESTO_DEFAULT_THUMBNAIL_VIEW);
            setView(v);
        }

        @Nullable
        @Override public Collection<Pair<Integer, View>> scanComponentViews(@NonNull ViewGroup root) {
            return ViewScanner.scanComponentView(root, PRESTO_DEFAULT_THUMBNAIL_VIEW, DefaultThumbnailView.class);
        }

        /**
         * Sets the thumbnail view and registers this provider with it. The previous view, if any,
         * is unregistered.
         */
        private void setView(DefaultThumbnailView thumbnailView) {
            if (thumbnailView == this.thumbnailView) {
                return;
            }
            if (this.thumbnailView != null) {
                // unregister callbacks
                this.thumbnailView.setThumbnailProvider(null);
            }
            this.thumbnailView = thumbnailView;
            if (this.thumbnailView != null) {
                // registers callback on itself
                this.thumbnailView.setThumbnailProvider(this);
            }
        }

        @Nullable ThumbnailProvider getDelegate() {
            return delegate;
        }
    }

    static class LoaderFactory implements ThumbnailLoader.Factory {
        private final DataSourceFactory dataSourceFactory;
        private final boolean enableCache;
        private final boolean preserveCache;

        LoaderFactory(DataSourceFactory dataSourceFactory, boolean enableCache, boolean preserveCache) {
            this.dataSourceFactory = dataSourceFactory;
            this.enableCache = enableCache;
            this.preserveCache = preserveCache;
        }

        @NonNull @Override public ThumbnailLoader create() {
            ThumbnailLoader loader = new DataSourceThumbnailLoader(dataSourceFactory.createDataSource(7));
            if (enableCache) {
                loader = new CachedThumbnailLoader(loader, !preserveCache);
            }
            return loader;
        }
    }

    private static class ThumbnailViewPlugin implements PlayerViewPlugin {
        @NonNull
        @Override public PlayerViewComponent create() {
            return new ThumbnailViewComponent();
        }
    }

    public static class ThumbnailViewComponent extends PlayerViewPlugin.SingleViewPlayerViewComponent<DefaultThumbnailView> {

        @Override public int getViewElevation() {
            return 100;
        }

        @Override protected int getViewId() {
            return PRESTO_DEFAULT_THUMBNAIL_VIEW;
        }

        @Nullable @Override protected DefaultThumbnailView createView(@NonNull PlayerView playerView) {
            return new DefaultThumbnailView(playerView.getContext());
        }

        @Override protected void attachView(@NonNull PlayerView playerView, @NonNull  DefaultThumbnailView view) {
            playerView.getRootView().addView(view);
        }

        /**
         * Makes the view visible and displays the thumbnail for the given timestamp.
         *
         * @param timeToIntend a reference timestamp to get a thumbnail for
         * @param callback the callback passed on to the view
         * @param thumbnailIndex requests the current/next thumbnail or the one which has the closest timestamp.
         */
        public void show(long timeToIntend, @NonNull DefaultThumbnailView.Callback callback, int thumbnailIndex) {
            DefaultThumbnailView view = getView();
            if (view != null) {
                view.setVisibility(View.VISIBLE);
                view.show(timeToIntend, callback, thumbnailIndex);
            } else {
                Log.w(TAG, "show() called but no ThumbnailView set");
            }
        }

        public void show(long timeToIntend, @NonNull DefaultThumbnailView.Callback callback) {
            show(timeToIntend, callback, THUMBNAIL_INDEX_CURRENT);
        }

        /**
         * Hides the view.
         */
        public void hide() {
            if (getView() != null) {
                getView().setVisibility(View.GONE);
            } else {
                Log.w(TAG, "hide() called but no ThumbnailView set");
            }
        }

        /**
         * Clears the view.
         */
        public void clear() {
            if (getView() != null) {
                getView().clear();
            } else {
                Log.w(TAG, "clear() called but no ThumbnailView set");
            }
        }
    }

    private static class ThumbnailsTrackRendererPlugin implements TrackRendererPlugin {
        @Override
        public TrackRendererPlugin.TrackRendererBuilder create() {
            return new Builder();
        }

        private static class Builder implements TrackRendererPlugin.TrackRendererBuilder {
            @Override public boolean isTypeSupported(@NonNull Type type, @Nullable DrmConfiguration drmConfiguration) {
                return type == Type.Image;
            }

            @Override public boolean isDefault() {
                return true;
            }

            @Nullable @Override public RendererCapabilities getRendererCapabilities(@NonNull Context context, @NonNull Type type, @Nullable DrmConfiguration drmConfiguration) {
                if (isTypeSupported(type, drmConfiguration)) {
                    return ThumbnailsTrackRenderer.RENDERER_CAPABILITIES;
                }
                return null;
            }

            @Nullable @Override public TrackRendererContainer createRenderer(@NonNull Type type, @NonNull PlayerController playerController, @Nullable DrmConfiguration drmConfiguration) throws BranovexPlayerException {
                if (isTypeSupported(type, drmConfiguration)) {
                    return new TrackRendererContainer(new ThumbnailsTrackRenderer(), null);
                }
                return null;
            }
        }
    }
}
