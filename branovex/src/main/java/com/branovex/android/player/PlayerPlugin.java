/*
 * Contract through which a plugin reports format support and renderer capabilities and supplies
 * DRM init-data loading, license managers, media sources and renderer containers. Two default
 * methods hold shared DRM wiring. createDrmLicenseManagers builds video and audio managers through
 * a BasePlayerModelBuilder and removes duplicates. setDrmLicenseManagers installs the controller's
 * per-type managers on a MediaSource.Factory. DrmInitDataProvider subclasses do the loading and
 * may pass the manifest through an optional ManifestModifier.
 */
package com.branovex.android.player;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmInitDataContainer;
import com.branovex.android.drm.DrmLicenseManager;
import com.branovex.android.network.DataSourceFactory;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.network.ResponseModifier;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.media3.exoplayer.RendererCapabilities;
import com.branovex.media3.exoplayer.dash.manifest.InternalSourceSelector;
import com.branovex.media3.exoplayer.offline.FilterableManifest;
import com.branovex.media3.exoplayer.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

public interface PlayerPlugin {

    boolean isFormatSupported(int contentType, @Nullable DrmConfiguration drmConfiguration);

    @Nullable
    RendererCapabilities[] getRendererCapabilities(@NonNull Context context, @Nullable DrmConfiguration drmConfiguration);

    public abstract class DrmInitDataProvider<T extends FilterableManifest> {

        /**
         * When null, onManifest returns the manifest unchanged.
         */
        @Nullable
        private final ManifestModifier<T> manifestModifier;

        public DrmInitDataProvider() {
            this.manifestModifier = null;
        }

        public DrmInitDataProvider(@Nullable ManifestModifier<T> manifestModifier) {
            this.manifestModifier = manifestModifier;
        }

        protected T onManifest(T manifest) {
            return manifestModifier != null ? manifestModifier.onManifest(manifest) : manifest;
        }

        /**
         * Package-private and abstract, so only subclasses in this package can implement it;
         * failures surface as thrown exceptions.
         */
        @NonNull
        abstract DrmInitDataContainer loadDrmInitData(
                @NonNull String url,
                boolean videoOnly,
                @NonNull DataSourceFactory dataSourceFactory,
                @NonNull InternalSourceSelector.Factory sourceSelectorFactory) throws Exception;
    }

    /**
     * May return null, so callers must handle a plugin that offers no provider.
     */
    @Nullable
    DrmInitDataProvider createDrmInitDataProvider(ManifestModifier manifestModifier);

    @Nullable
    default DrmLicenseManager[] createDrmLicenseManagers(
            @NonNull Context context,
            @Nullable DrmConfiguration drmConfiguration,
            @Nullable ConfigurationProvider provider,
            @Nullable SSLSocketFactory sslSocketFactory,
            @NonNull DataSourceFactory dataSourceFactory,
            @NonNull NetworkConfiguration networkConfiguration,
            @NonNull List<RequestModifier> requestModifiers,
            @NonNull List<ResponseModifier> responseModifiers) {
        // A fresh builder is created per call, so nothing is cached between calls.
        BasePlayerModelBuilder modelBuilder = new BasePlayerModelBuilder();
        List<DrmLicenseManager> protectionManagerList = new ArrayList<>();

        final DrmLicenseManager videoProtectionManager = modelBuilder.createDrmLicenseManager(
                context,
                TrackRendererPlugin.Type.Video,
                drmConfiguration,
                provider,
                sslSocketFactory,
                dataSourceFactory,
                networkConfiguration,
                requestModifiers,
                responseModifiers);
        // A null manager, meaning none was created for that type, is skipped.
        if (videoProtectionManager != null) {
          protectionManagerList.add(videoProtectionManager);
        }

        final DrmLicenseManager audioProtectionManager = modelBuilder.createDrmLicenseManager(
                context,
                TrackRendererPlugin.Type.Audio,
                drmConfiguration,
                provider,
                sslSocketFactory,
                dataSourceFactory,
                networkConfiguration,
                requestModifiers,
                responseModifiers);
        // Compared by identity: if both types yield the same instance, the result holds it once,
        // an array of length 1.
        if (audioProtectionManager != null && videoProtectionManager != audioProtectionManager) {
            protectionManagerList.add(audioProtectionManager);
        }

        // Returns null rather than an empty array when neither type produced a manager.
        return !protectionManagerList.isEmpty() ? protectionManagerList.toArray(new DrmLicenseManager[0]) : null;
    }

    @NonNull
    MediaSource createMediaSource(@NonNull PlayerConfig config, boolean includeOfflineStreams, @NonNull PlayerController player);

    default void setDrmLicenseManagers(@NonNull MediaSource.Factory factory, @NonNull PlayerController player) {
        // Reads the managers already held by the controller, not ones from
        // createDrmLicenseManagers.
        final DrmLicenseManager videoDrmLicenseManager = player.getDrmSessionManager(TrackRendererPlugin.Type.Video);
        final DrmLicenseManager audioDrmLicenseManager = player.getDrmSessionManager(TrackRendererPlugin.Type.Audio);

        if (videoDrmLicenseManager != null) {
            // The provider ignores the media item and always returns this one manager; a null
            // manager leaves the factory's provider untouched.
            factory.setDrmSessionManagerProvider(mediaItem -> videoDrmLicenseManager);
        }
        if (audioDrmLicenseManager != null) {
            factory.setAudioDrmSessionManagerProvider(mediaItem -> audioDrmLicenseManager);
        }
    }

    /**
     * May throw BranovexPlayerException instead of returning a partial list.
     */
    @NonNull
    List<TrackRendererPlugin.TrackRendererContainer> createRendererContainers(@NonNull PlayerController player, @Nullable DrmConfiguration drmConfiguration) throws BranovexPlayerException;
}
