/* Stand-in for the media3 fork's TrackSelector (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.trackselection;

import androidx.annotation.Nullable;

import com.branovex.media3.common.Timeline;
import com.branovex.media3.exoplayer.ExoPlaybackException;
import com.branovex.media3.exoplayer.Renderer;
import com.branovex.media3.exoplayer.RendererCapabilities;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.exoplayer.source.TrackGroupArray;
import com.branovex.media3.exoplayer.upstream.BandwidthMeter;

/**
 * Chooses the tracks each renderer plays. The player initialises it with itself as invalidation
 * listener, asks it to select tracks for every prepared period (with the renderers'
 * capabilities), and tells it which result became active. invalidate makes the player select
 * again.
 */
public abstract class TrackSelector {

    /** The player: re-selects when told. */
    public interface InvalidationListener {
        void onTrackSelectionsInvalidated();

        default void onRendererCapabilitiesChanged(Renderer renderer) {
        }
    }

    @Nullable private InvalidationListener listener;
    @Nullable private BandwidthMeter bandwidthMeter;

    public void init(InvalidationListener listener, BandwidthMeter bandwidthMeter) {
        this.listener = listener;
        this.bandwidthMeter = bandwidthMeter;
    }

    public void release() {
        listener = null;
        bandwidthMeter = null;
    }

    /**
     * Fork form: also gets the manifest of the period's window.
     */
    public abstract TrackSelectorResult selectTracks(RendererCapabilities[] rendererCapabilities,
            TrackGroupArray trackGroups, MediaSource.MediaPeriodId periodId, Timeline timeline,
            @Nullable Object manifest) throws ExoPlaybackException;

    public final TrackSelectorResult selectTracks(RendererCapabilities[] rendererCapabilities,
            TrackGroupArray trackGroups, MediaSource.MediaPeriodId periodId, Timeline timeline)
            throws ExoPlaybackException {
        return selectTracks(rendererCapabilities, trackGroups, periodId, timeline, null);
    }

    /** The info of the result the player now plays with. */
    public abstract void onSelectionActivated(@Nullable Object info);

    /** The listener for capability changes of renderers, or null. */
    @Nullable
    public RendererCapabilities.Listener getRendererCapabilitiesListener() {
        return null;
    }

    /** Makes the player select tracks again. */
    public final void invalidate() {
        InvalidationListener current = listener;
        if (current != null) {
            current.onTrackSelectionsInvalidated();
        }
    }

    public final void invalidateForRendererCapabilitiesChange(Renderer renderer) {
        InvalidationListener current = listener;
        if (current != null) {
            current.onRendererCapabilitiesChanged(renderer);
        }
    }

    @Nullable
    protected final BandwidthMeter getBandwidthMeter() {
        return bandwidthMeter;
    }
}
