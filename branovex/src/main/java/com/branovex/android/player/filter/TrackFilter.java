/*
 * A filter the track selector runs on every video format that passed the codec check; it rejects
 * a format by marking it (FilterFormat.filter) and leaves it alone otherwise.
 */
package com.branovex.android.player.filter;

import androidx.annotation.NonNull;

/**
 * Filters formats before they become model tracks.
 */
public interface TrackFilter {

    void filterTrack(@NonNull FilterFormat format);
}
