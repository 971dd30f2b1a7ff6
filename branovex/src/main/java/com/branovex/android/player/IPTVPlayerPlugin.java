/*
 * Supplies the player with IPTV media sources and a fixed set of renderers. createMediaSource
 * layers three factories: an IPTV data source factory built from the RTP queue size, packet size,
 * receive buffer, read timeout, transfer listener and dispatcher; a CacheDataSource over a lazily
 * created on-disk SimpleCache; and an IptvMediaSource factory set up with keyframe gating, the
 * discontinuity threshold and DRM information. Every setting is read when createMediaSource runs,
 * so setters only affect sources created after them. The cache is built once per process and
 * shared by all instances; its directory and database provider are built once per instance.
 */
package com.branovex.android.player;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.network.UserAgent;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.media3.common.MediaItem;
import com.branovex.media3.common.util.Util;
import com.branovex.media3.database.DatabaseProvider;
import com.branovex.media3.database.ExoDatabaseProvider;
import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.FileDataSource;
import com.branovex.media3.datasource.TransferListener;
import com.branovex.media3.datasource.cache.Cache;
import com.branovex.media3.datasource.cache.CacheDataSource;
import com.branovex.media3.datasource.cache.NoOpCacheEvictor;
import com.branovex.media3.datasource.cache.SimpleCache;
import com.branovex.media3.exoplayer.RendererCapabilities;
import com.branovex.media3.exoplayer.analytics.IptvAnalyticsListener;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.exoplayer.source.iptv.IptvDataSourceFactory;
import com.branovex.media3.exoplayer.source.iptv.IptvMediaSource;
import com.branovex.media3.extractor.ExoDrmUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class IPTVPlayerPlugin implements PlayerPlugin {
    /**
     * Socket receive buffer handed to the data source factory: 4 * 1024 * 1024 = 4,194,304 bytes.
     */
    private static final int DEFAULT_RECEIVE_BUFFER_SIZE = 4 * 1024 * 1024;
    /**
     * Packet size in bytes passed to the data source factory; no setter changes it.
     */
    private static final int DEFAULT_PACKET_SIZE = 1480;
    /**
     * Used as the period discontinuity threshold unless setDiscontiniuityThreshold replaces it.
     */
    private static final long DEFAULT_DISCONTINIUITY_THRESHOLD = 10000000L;

    private boolean playsClearWithExo = false;
    /**
     * Starts at the shared default of 2000 packets, so both plugin classes agree when nothing is
     * configured.
     */
    private int rtpQueueSizeInPackets = IPTVPlugin.DEFAULT_RTP_QUEUE_SIZE;
    /**
     * Passed with licenseUrl to IptvMediaSource.Factory; setDrmSystemInformation always replaces
     * the two together.
     */
    private @ExoDrmUtils.DrmSystem
    int drmSystem = 0;
    private String licenseUrl = "https://lic.staging.drmtoday.com";
    /**
     * This field, downloadCache and downloadDirectory start null and are filled on first use by
     * their getters, then kept; downloadCache is shared by all instances in the process.
     */
    private ExoDatabaseProvider databaseProvider;
    private static Cache downloadCache;
    private File downloadDirectory;
    private long discontinuityThreshold = DEFAULT_DISCONTINIUITY_THRESHOLD;
    private static final String DOWNLOAD_CONTENT_DIRECTORY = "downloads";

    /**
     * May be null, for example after the no-argument constructor, and is passed to the data source
     * factory as it is.
     */
    private IptvAnalyticsListener.EventDispatcher dispatcher;

    private boolean ignoreDataTillVideoKeyframe = true;

    /**
     * Leaves dispatcher null and all other settings at their defaults.
     */
    public IPTVPlayerPlugin(boolean playsClearWithExo) {
        this.playsClearWithExo = playsClearWithExo;
    }

    public IPTVPlayerPlugin() {
        // Delegates with a null dispatcher, so playsClearWithExo stays false.
        this(null);
    }

    public IPTVPlayerPlugin(IptvAnalyticsListener.EventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void setDispatcher(IptvAnalyticsListener.EventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Sets the size of the RTP queue, in packets.
     */
    public void setRtpQueueSizeInPackets(int rtpQueueSizeInPackets) {
        this.rtpQueueSizeInPackets = rtpQueueSizeInPackets;
    }

    /**
     *  can be used to set IPTV Discontinuity Threshold. Depending on the video and
     *  audio segment lengths, you may need to change the default value
     *   discontinuityThreshold default 10000000
     */
    public void setDiscontiniuityThreshold(long discontinuityThreshold) {
        this.discontinuityThreshold = discontinuityThreshold;
    }


    /**
     * Forwarded to setIgnoreDataTillKeyFrame; true by default.
     */
    public void setIgnoreDataTillVideoKeyframe(boolean ignoreDataTillVideoKeyframe) {
        this.ignoreDataTillVideoKeyframe = ignoreDataTillVideoKeyframe;
    }

    public void setDrmSystemInformation(@ExoDrmUtils.DrmSystem int drmSystem, @NonNull String licenseUrl) {
        this.drmSystem = drmSystem;
        this.licenseUrl = licenseUrl;
    }

    @Override
    public boolean isFormatSupported(int type, @Nullable DrmConfiguration drmConfiguration) {
        // Accepts only content type value 4, whatever the DRM configuration.
        return type == 4;
    }

    @Override
    @Nullable
    public RendererCapabilities[] getRendererCapabilities(@NonNull Context context, @Nullable DrmConfiguration drmConfiguration) {
        // Reports no renderer capabilities.
        return new RendererCapabilities[0];
    }

    @Override
    @Nullable
    public PlayerPlugin.DrmInitDataProvider createDrmInitDataProvider(ManifestModifier manifestModifier) {
        // No DRM init data provider is offered.
        return null;
    }

    @RequiresApi(api = 19)
    @Override
    public @NonNull
    MediaSource createMediaSource(@NonNull PlayerConfig config, boolean attachInitialPositionProvider, @NonNull PlayerController playerController) {
        // The controller's context supplies the user agent and the cache location below.
        Context context = playerController.getContext();
        // The read timeout comes from the config's network configuration.
        DataSource.Factory dataSourceFactory = new IptvDataSourceFactory(context, Util.getUserAgent(context, new UserAgent().toString()),
                transferListener, dispatcher, rtpQueueSizeInPackets, DEFAULT_PACKET_SIZE, DEFAULT_RECEIVE_BUFFER_SIZE,
                config.networkConfiguration.readTimeoutMs(6));

        // Reads go through the cache, with cached data read back as files;
        // FLAG_IGNORE_CACHE_ON_ERROR makes media3 bypass the cache after a cache error and read
        // from upstream.
        CacheDataSource.Factory cacheDataSourceFactory =
                new CacheDataSource.Factory()
                        .setCache(getDownloadCache(context))
                        .setUpstreamDataSourceFactory(dataSourceFactory)
                        .setCacheReadDataSourceFactory(new FileDataSource.Factory())
                        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);

        // Hardware demuxing is always off; eth0 use follows the config.
        IptvMediaSource.Factory factory = new IptvMediaSource.Factory(cacheDataSourceFactory)
                .setToUseEth0(config.useEth0)
                .setToUseHWDMX(false)
                .setIgnoreDataTillKeyFrame(ignoreDataTillVideoKeyframe)
                .setPeriodDiscontinuityThreshold(discontinuityThreshold)
                .setDrmSystemInformation(drmSystem, licenseUrl);
        // Both this factory and the MediaItem below carry the PlayerConfig as their tag.
        factory.setTag(config);
        // Runs before the factory creates the media source.
        setDrmLicenseManagers(factory, playerController);


        return factory.createMediaSource(new MediaItem.Builder().setUri(config.contentUrl).setTag(config).build());
    }

    @Override
    @NonNull
    public List<TrackRendererPlugin.TrackRendererContainer> createRendererContainers(@NonNull PlayerController playerController, @Nullable DrmConfiguration drmConfiguration) throws BranovexPlayerException {
        // Containers are returned in the order video, audio, subtitle, metadata; the subtitle
        // container comes from its own ExoSubtitlesRendererPlugin rather than the builder.
        BasePlayerModelBuilder builder = new BasePlayerModelBuilder();
        List<TrackRendererPlugin.TrackRendererContainer> rendererContainers = new ArrayList<>();
        rendererContainers.add(builder.createRenderer(playerController, drmConfiguration, TrackRendererPlugin.Type.Video));
        rendererContainers.add(builder.createRenderer(playerController, drmConfiguration, TrackRendererPlugin.Type.Audio));
        rendererContainers.add(new ExoSubtitlesRendererPlugin().create().createRenderer(TrackRendererPlugin.Type
                .Subtitle, playerController, drmConfiguration));
        rendererContainers.add(builder.createRenderer(playerController, drmConfiguration, TrackRendererPlugin.Type.Metadata));
        return rendererContainers;
    }

    /**
     * Synchronized so concurrent callers share one SimpleCache, because media3 refuses a second
     * SimpleCache on a directory already in use; it also guards the unsynchronized helpers below,
     * which are only called from here.
     */
    private synchronized Cache getDownloadCache(Context context) {
        synchronized (IPTVPlayerPlugin.class) {
            if (downloadCache == null) {
                // For example, the external files directory plus "downloads".
                File downloadContentDirectory = new File(getDownloadDirectory(context), DOWNLOAD_CONTENT_DIRECTORY);
                // NoOpCacheEvictor never removes entries.
                downloadCache =
                        new SimpleCache(
                                downloadContentDirectory, new NoOpCacheEvictor(), getDatabaseProvider(context));
            }
            return downloadCache;
        }
    }

    /**
     * Falls back to internal storage when getExternalFilesDir returns null, as it does when
     * external storage is unavailable.
     */
    private File getDownloadDirectory(Context context) {
        if (downloadDirectory == null) {
            downloadDirectory = context.getExternalFilesDir(null);
            if (downloadDirectory == null) {
                downloadDirectory = context.getFilesDir();
            }
        }
        return downloadDirectory;
    }

    private DatabaseProvider getDatabaseProvider(Context context) {
        if (databaseProvider == null) {
            databaseProvider = new ExoDatabaseProvider(context);
        }
        return databaseProvider;
    }

    /**
     * Null until setTransferListener is called; read on each createMediaSource call.
     */
    private TransferListener transferListener;

    public void setTransferListener(TransferListener transferListener) {
        this.transferListener = transferListener;
    }
}
