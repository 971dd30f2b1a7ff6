/*
 * Holds loading-strategy state per wave in a hash map, each entry pairing an opaque state object
 * with the last thumbnail index. Entries must be stored with setStateForWave before setLastIndex
 * can reach them.
 */
package com.branovex.sdk.thumbs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Map that saves the state of a {@link LoadingStrategy} per wave.
 */
class LoadStrategyState {

    static class WaveState {
        @Nullable
        Object state;
        @Nullable
        ThumbnailIndex lastIndex;
    }

    @NonNull
    private final Map<LoadingStrategy.Wave, WaveState> waveStates = new HashMap<>();

    void setLastIndex(@Nullable ThumbnailIndex thumbnailIndex) {
        // Only waves already in the map are updated, so waves stored later keep their own
        // lastIndex.
        for (WaveState ws : waveStates.values()) {
            ws.lastIndex = thumbnailIndex;
        }
    }

    public void clear() {
        waveStates.clear();
    }

    @Nullable
    WaveState getStateForWave(@Nullable LoadingStrategy.Wave wave) {
        // Yields null for any wave never stored.
        return waveStates.get(wave);
    }

    void setStateForWave(@NonNull LoadingStrategy.Wave wave, @Nullable WaveState state) {
        waveStates.put(wave, state);
    }

}
