/* Stand-in for the media3 fork's MetadataRenderer (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.metadata;

import android.os.Looper;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.exoplayer.BaseRenderer;
import com.branovex.media3.exoplayer.ExoPlaybackException;
import com.branovex.media3.exoplayer.RendererCapabilities;

/** The metadata renderer: takes the formats its decoder factory supports; nothing is decoded here. */
public final class MetadataRenderer extends BaseRenderer {

    private final MetadataOutput output;
    @Nullable private final Looper outputLooper;
    private final MetadataDecoderFactory decoderFactory;
    private final boolean outputMetadataEarly;
    private final long endOfStreamThresholdUs;

    public MetadataRenderer(MetadataOutput output, @Nullable Looper outputLooper, MetadataDecoderFactory decoderFactory,
            boolean outputMetadataEarly, long endOfStreamThresholdUs) {
        super(C.TRACK_TYPE_METADATA);
        this.output = output;
        this.outputLooper = outputLooper;
        this.decoderFactory = decoderFactory;
        this.outputMetadataEarly = outputMetadataEarly;
        this.endOfStreamThresholdUs = endOfStreamThresholdUs;
    }

    @Override
    public String getName() {
        return "MetadataRenderer";
    }

    @Override
    public int supportsFormat(Format format) {
        return RendererCapabilities.create(decoderFactory.supportsFormat(format)
                ? (format.drmInitData == null ? C.FORMAT_HANDLED : C.FORMAT_UNSUPPORTED_DRM)
                : C.FORMAT_UNSUPPORTED_TYPE);
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isEnded() {
        return false;
    }
}
