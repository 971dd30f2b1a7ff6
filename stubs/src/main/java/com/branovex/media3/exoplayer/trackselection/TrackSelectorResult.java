/* Stand-in for the media3 fork's TrackSelectorResult (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.trackselection;

import androidx.annotation.Nullable;

import com.branovex.media3.exoplayer.RendererConfiguration;

import java.util.Objects;

/** What a track selector chose: per renderer a configuration (null: disabled) and a selection. */
public class TrackSelectorResult {

    public final int length;
    @Nullable public final RendererConfiguration[] rendererConfigurations;
    @Nullable public final ExoTrackSelection[] selections;
    @Nullable public final Object info;

    public TrackSelectorResult(@Nullable RendererConfiguration[] rendererConfigurations,
            @Nullable ExoTrackSelection[] selections, @Nullable Object info) {
        this.rendererConfigurations = rendererConfigurations;
        this.selections = selections;
        this.info = info;
        this.length = rendererConfigurations.length;
    }

    public boolean isRendererEnabled(int index) {
        return rendererConfigurations[index] != null;
    }

    public boolean isEquivalent(@Nullable TrackSelectorResult other) {
        if (other == null || other.selections.length != selections.length) {
            return false;
        }
        for (int i = 0; i < selections.length; i++) {
            if (!isEquivalent(other, i)) {
                return false;
            }
        }
        return true;
    }

    public boolean isEquivalent(@Nullable TrackSelectorResult other, int index) {
        return other != null
                && Objects.equals(rendererConfigurations[index], other.rendererConfigurations[index])
                && Objects.equals(selections[index], other.selections[index]);
    }
}
