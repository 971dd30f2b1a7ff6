/* Stand-in for the media3 fork's Period (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.dash.manifest;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;

import java.util.Collections;
import java.util.List;

/** A DASH Period: its start, adaptation sets, event streams and period-level descriptors. */
public class Period {

    @Nullable
    public final String id;
    /** Start of the period in milliseconds from the start of the presentation. */
    public final long startMs;
    public final List<AdaptationSet> adaptationSets;
    public final List<EventStream> eventStreams;
    @Nullable
    public final Descriptor assetIdentifier;
    public final List<Descriptor> essentialProperties;
    public final List<Descriptor> supplementalProperties;

    public Period(@Nullable String id, long startMs, List<AdaptationSet> adaptationSets) {
        this(id, startMs, adaptationSets, Collections.emptyList(), null,
                Collections.emptyList(), Collections.emptyList());
    }

    public Period(@Nullable String id, long startMs, List<AdaptationSet> adaptationSets,
            List<EventStream> eventStreams, @Nullable Descriptor assetIdentifier,
            List<Descriptor> essentialProperties, List<Descriptor> supplementalProperties) {
        this.id = id;
        this.startMs = startMs;
        this.adaptationSets = Collections.unmodifiableList(adaptationSets);
        this.eventStreams = Collections.unmodifiableList(eventStreams);
        this.assetIdentifier = assetIdentifier;
        this.essentialProperties = Collections.unmodifiableList(essentialProperties);
        this.supplementalProperties = Collections.unmodifiableList(supplementalProperties);
    }

    /** Index of the first adaptation set of the given C.TRACK_TYPE_*, or C.INDEX_UNSET. */
    public int getAdaptationSetIndex(int type) {
        for (int i = 0; i < adaptationSets.size(); i++) {
            if (adaptationSets.get(i).type == type) {
                return i;
            }
        }
        return C.INDEX_UNSET;
    }
}
