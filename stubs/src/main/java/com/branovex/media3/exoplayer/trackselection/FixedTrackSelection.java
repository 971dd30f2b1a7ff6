/* Stand-in for the media3 fork's FixedTrackSelection (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.trackselection;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.TrackGroup;

/** A selection of exactly one track. */
public final class FixedTrackSelection extends BaseTrackSelection {

    private final int reason;
    @Nullable private final Object data;

    public FixedTrackSelection(TrackGroup group, int track) {
        this(group, track, TYPE_UNSET, C.SELECTION_REASON_UNKNOWN, null);
    }

    public FixedTrackSelection(TrackGroup group, int track, int type, int reason, @Nullable Object data) {
        super(group, new int[] {track}, type);
        this.reason = reason;
        this.data = data;
    }

    @Override
    public int getSelectedIndex() {
        return 0;
    }

    @Override
    public int getSelectionReason() {
        return reason;
    }

    @Nullable
    @Override
    public Object getSelectionData() {
        return data;
    }
}
