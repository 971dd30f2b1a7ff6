/*
 * A renderer that does no rendering and exists so that JPEG thumbnail tracks are accepted by
 * format checks. It registers under a custom track type and delegates supportsFormat to the shared
 * capabilities object. It never reports being ready or ended.
 */
package com.branovex.sdk.thumbs;

import androidx.annotation.NonNull;

import com.branovex.media3.common.Format;
import com.branovex.media3.exoplayer.BaseRenderer;
import com.branovex.media3.exoplayer.ExoPlaybackException;
import com.branovex.media3.exoplayer.RendererCapabilities;

/**
 * A dummy renderer that reports image/jpeg tracks as supported. This is used in order to be able to
 * download the thumbnails manifest as normal track. As a matter of fact it is not playable
 * but only downloaded and processed internally
 */
public class ThumbnailsTrackRenderer extends BaseRenderer {

    private static final String TAG = "ThumbnailsTrackRenderer";

    /**
     * This is a static, non-final shared instance, so every renderer uses the same format rule.
     */
    @NonNull
    public static RendererCapabilities RENDERER_CAPABILITIES = new ThumbnailsRendererCapabilities();

    /**
     * Creates a track renderer.
     */
    public ThumbnailsTrackRenderer() {
        // The track type here must match getTrackType in ThumbnailsRendererCapabilities.
        super(10100);
    }

    @NonNull
    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        // nothing to do here
    }

    /**
     * This always returns false, whatever the position or state.
     */
    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isEnded() {
        // This also always returns false, so the renderer never reports that its track has ended.
        return false;
    }

    @Override
    public int supportsFormat(@NonNull Format format) throws ExoPlaybackException {
        return RENDERER_CAPABILITIES.supportsFormat(format);
    }
}
