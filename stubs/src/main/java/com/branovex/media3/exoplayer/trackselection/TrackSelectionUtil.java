/* Stand-in for the media3 fork's TrackSelectionUtil (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.trackselection;

import androidx.annotation.Nullable;

/** Helpers for building selections. */
public final class TrackSelectionUtil {

    /** Builds the selection of a definition with more than one track. */
    public interface AdaptiveTrackSelectionFactory {
        ExoTrackSelection createAdaptiveTrackSelection(ExoTrackSelection.Definition definition);
    }

    private TrackSelectionUtil() {
    }

    /**
     * One selection per definition: null for a null definition, a fixed selection for one track,
     * the factory's selection for several.
     */
    public static ExoTrackSelection[] createTrackSelectionsForDefinitions(
            @Nullable ExoTrackSelection.Definition[] definitions, AdaptiveTrackSelectionFactory adaptiveTrackSelectionFactory) {
        ExoTrackSelection[] selections = new ExoTrackSelection[definitions.length];
        for (int i = 0; i < definitions.length; i++) {
            ExoTrackSelection.Definition definition = definitions[i];
            if (definition == null) {
                continue;
            }
            if (definition.tracks.length > 1) {
                selections[i] = adaptiveTrackSelectionFactory.createAdaptiveTrackSelection(definition);
            } else {
                selections[i] = new FixedTrackSelection(definition.group, definition.tracks[0], definition.type,
                        com.branovex.media3.common.C.SELECTION_REASON_UNKNOWN, null);
            }
        }
        return selections;
    }
}
