/*
 * Supplies the renderer for metadata tracks to the player's track-renderer plugin system. create()
 * returns a stateless Builder that accepts only the Metadata track type and marks itself as the
 * default. Capability queries and real renderer creation both go through createMetadataRenderer.
 * Without a player, that method builds a renderer that drops all metadata, has no looper and uses
 * default settings. With a player, it sends output to a MetadataRendererOutput on the player's
 * looper and reads its settings from the player's config.
 */
package com.branovex.android.player;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.media3.common.C;
import com.branovex.media3.exoplayer.RendererCapabilities;
import com.branovex.media3.exoplayer.metadata.MetadataDecoderFactory;
import com.branovex.media3.exoplayer.metadata.MetadataRenderer;

final public class MetadataTrackRendererPlugin implements TrackRendererPlugin {
    
    
    @NonNull
    @Override
    public TrackRendererBuilder create() {
        // Each call returns a new Builder, so builders share no state.
        return new Builder();
    }
    
    static class Builder implements TrackRendererBuilder {
        @Override
        public boolean isTypeSupported(@NonNull Type type, @Nullable DrmConfiguration drmConfiguration) {
            return type == Type.Metadata;
        }
    
        @Override
        public boolean isDefault() {
            return true;
        }
    
        @Nullable
        @Override
        public RendererCapabilities getRendererCapabilities(@NonNull Context context, @NonNull Type type, @Nullable DrmConfiguration drmConfiguration) {
            if (!isTypeSupported(type, drmConfiguration)) {
                return null;
            }
    
            // A null player makes a throwaway renderer with a no-op output, used here only for the
            // capabilities it reports.
            return createMetadataRenderer(null);
        }
    
        @Nullable
        @Override
        public TrackRendererContainer createRenderer(@NonNull Type type, @NonNull PlayerController player, @Nullable DrmConfiguration drmConfiguration) {
            if (!isTypeSupported(type, drmConfiguration)) {
                return null;
            }
    
            return new TrackRendererContainer(createMetadataRenderer(player), null);
        }
    
        @NonNull
        private MetadataRenderer createMetadataRenderer(@Nullable PlayerController player) {
            final PlayerConfig playerConfig = player == null ? null : player.getPlayerConfig();
            // Falls back to MetadataConfiguration.DEFAULT when there is no player or the player
            // has no config.
            final MetadataConfiguration configuration = playerConfig != null ? playerConfig.metadataConfiguration : MetadataConfiguration.DEFAULT;
            // The early-output flag and the end-of-stream threshold come from the configuration,
            // and a threshold of C.TIME_UNSET is passed on unchanged.
            return new MetadataRenderer(
                    player != null ? new MetadataRendererOutput(player) : metadata -> {},
                    player != null ? player.getPlayerLooper() : null,
                    MetadataDecoderFactory.DEFAULT,
                    configuration.outputMetadataEarly,
                    configuration.endOfStreamMetadataThresholdUs == C.TIME_UNSET ? C.TIME_UNSET : configuration.endOfStreamMetadataThresholdUs);
        }
    }
}
