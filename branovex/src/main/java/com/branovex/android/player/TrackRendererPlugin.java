/*
 * Defines the contract for adding renderers to the playback pipeline. A plugin's create() returns
 * a TrackRendererBuilder, which is asked for each renderer Type and optional DrmConfiguration
 * whether it supports that type. The builder can also report RendererCapabilities used to filter
 * tracks, may supply a DrmLicenseManager, and builds a TrackRendererContainer that pairs a
 * renderer with an optional view id. The Type values cover video, normal and DTS audio, subtitles,
 * images, timed metadata, and Other for media whose kind is not fixed.
 */
package com.branovex.android.player;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmLicenseManager;
import com.branovex.android.network.DataSourceFactory;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.network.ResponseModifier;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.media3.exoplayer.BaseRenderer;
import com.branovex.media3.exoplayer.RendererCapabilities;

import java.util.List;

import javax.net.ssl.SSLSocketFactory;

/**
 * Extension for the default track renderer factory interface.
 * <p>
 * With it, additional pipeline components can be integrated.
 */
public interface TrackRendererPlugin {
    /**
     * An enum describing the type of renderer that should be created
     */
    enum Type {
        /**
         * Video
         */
        Video,
        /**
         * Normal audio
         */
        Audio,
        /**
         * Subtitle
         */
        Subtitle,
        /**
         * DTS audio
         */
        DtsAudio,
        /**
         * Undefined media type, may be audio video or subtitle
         */
        Other,
        /**
         * Images, such as thumbnails
         */
        Image,
        /**
         * Timed metadata
         */
        Metadata
    }

    /**
     * Creates a new render provider
     * @return a render provider
     */
    @NonNull
    TrackRendererBuilder create();

    /**
     * Describes a single track renderer that can be inserted into the playback pipeline.
     */
    interface TrackRendererBuilder {
        /**
         *
         * @param type the type we are asking for
         * @param drmConfiguration optional drm configuration in case we are asking for an drm track renderer
         * @return true, if the given type is supported by this renderer
         */
        boolean isTypeSupported(@NonNull Type type, @Nullable DrmConfiguration drmConfiguration);

        /**
         * @return {@code true} if this renderer builder has been configured as a default renderer builder.
         */
        boolean isDefault();

        /**
         * (Optional) Creates a DRM license manager. Returns {@code null} by default.
         *
         * @throws BranovexPlayerException
         */
        @Nullable
        default DrmLicenseManager createDrmLicenseManager(@NonNull Context context, @NonNull Type type, @Nullable DrmConfiguration drmConfiguration, @Nullable ConfigurationProvider configurationProvider, @Nullable SSLSocketFactory sslSocketFactory, @NonNull DataSourceFactory baseDataSourceFactory, @NonNull NetworkConfiguration availableNetworkConfigurations, @NonNull List<RequestModifier> requestModifiers, @NonNull List<ResponseModifier> responseModifiers) throws BranovexPlayerException {
            // Returns null without reading any argument, so a builder that does not override this
            // supplies no license manager for any type or configuration. The result is @Nullable,
            // so callers have to handle that case.
            return null;
        }

        /**
         * (Optional) Creates a set of Renderer capabilities that will be used to check for track eligibility and to filter out
         * track when {@link #isTypeSupported(Type, DrmConfiguration)} is not returning sufficient data.
         *
         * @throws BranovexPlayerException
         */
        @Nullable
        RendererCapabilities getRendererCapabilities(@NonNull Context context, @NonNull Type type, @Nullable DrmConfiguration drmConfiguration) throws BranovexPlayerException;

        /**
         * Creates a new track renderer
         *
         * @param drmConfiguration if you return an drm renderer
         * @return the track renderer container or null if renderer can not be created
         * @throws BranovexPlayerException
         */
        @Nullable
        TrackRendererContainer createRenderer(
                @NonNull Type type,
                @NonNull PlayerController playerController,
                @Nullable DrmConfiguration drmConfiguration)
                throws BranovexPlayerException;
    }

    /**
     * A track renderer container containing a renderer as well as the
     * view that should be used to render the video / subtitles.
     */
    final class TrackRendererContainer {
        /**
         * The renderer.
         */
        @NonNull
        public final BaseRenderer renderer;
        /**
         * The view id.
         */
        @Nullable
        public final Integer viewId;

        /**
         * Stores both references as given. The renderer is the pipeline component itself, and
         * viewId names the view it draws into; a null viewId means no view is tied to this
         * renderer. Both fields are final, so a container cannot be pointed at a different
         * renderer or view later.
         */
        public TrackRendererContainer(@NonNull BaseRenderer renderer, @Nullable Integer viewId) {
            this.renderer = renderer;
            this.viewId = viewId;
        }
    }
}
