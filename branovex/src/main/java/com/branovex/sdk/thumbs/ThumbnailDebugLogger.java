/*
 * Collects the load times of thumbnails per wave of a LoadingStrategy and writes them to the debug
 * log as one summary per strategy iteration. The calls are expected in this order:
 * onStrategyIterationStart clears old data and logs the wave list, onWaveIterationStart opens an
 * empty time list and makes that wave current, onThumbnailTime appends to the current wave's list,
 * onWaveIterationEnd unsets the current wave, and onStrategyIterationComplete logs the summary and
 * clears it. When the logger is disabled the map is never allocated and every instance hook
 * returns at once. onEntryLoad is static and is gated by ThumbsPlugin.DEBUG rather than by this
 * flag.
 */
package com.branovex.sdk.thumbs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.logutils.Log;
import com.branovex.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Logs the load times of the thumbnails.
 */
class ThumbnailDebugLogger {

    public static final String TAG = "ThumbnailDebugLogger";
    /**
     * Caps how many times each wave prints: with 45 recorded times the header reads "First 30
     * entries", 30 values are listed, and Entry count still shows 45.
     */
    private static final int MAX_ENTRIES_TO_SHOW = 30;
    private final boolean enabled;


    // Variables used for debugging
    @Nullable
    private final Map<LoadingStrategy.Wave, List<Long>> waveLoadTimes;
    @Nullable
    private LoadingStrategy.Wave currentWave;

    ThumbnailDebugLogger(boolean enabled) {
        this.enabled = enabled;
        waveLoadTimes =  enabled ? new  LinkedHashMap<>() : null;
        this.currentWave = null;
    }

    void onThumbnailTime(long thumbnailTimeUs) {
        if (!enabled || waveLoadTimes == null) {
            return;
        }
        // Lists are only created by onWaveIterationStart, so a time with no current wave matches
        // nothing and is ignored.
        List<Long> times = waveLoadTimes.get(currentWave);
        if (times != null) {
            times.add(thumbnailTimeUs);
        }
    }

    void onStrategyIterationComplete() {
        if (!enabled || waveLoadTimes == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557\n");
        sb.append("\u2551        Strategy load times        \u2551\n");
        sb.append("\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d\n");
        sb.append("\u2551 \u2500 Waves: ").append(waveLoadTimes.size()).append('\n');
        sb.append("\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n");

        for (Map.Entry<LoadingStrategy.Wave, List<Long>> waveEntry : waveLoadTimes.entrySet()) {
            LoadingStrategy.Wave wave = waveEntry.getKey();
            List<Long> times = waveEntry.getValue();
            sb.append("\u2551 \u250c Wave: ").append(wave).append('\n');
            sb.append("\u2551 \u251c\u2500 Entry count: ").append(times.size()).append('\n');
            // Uses a strict comparison, so a wave with exactly 30 times still gets the plain
            // "Entries" header.
            if (times.size() > MAX_ENTRIES_TO_SHOW) {
                sb.append("\u2551 \u2514\u2500 First ").append(MAX_ENTRIES_TO_SHOW).append(" entries: [");
            } else {
                sb.append("\u2551 \u2514\u2500 Entries: [");
            }
            int entriesToShow = Math.min(times.size(), MAX_ENTRIES_TO_SHOW);
            for (int time = 0; time < entriesToShow; time++) {
                Long thumbnailTimeUs = times.get(time);
                // A null element prints nothing, but the separator after it is still written.
                if (thumbnailTimeUs != null) {
                    sb.append(TimeUtils.timeToString(thumbnailTimeUs));
                }
                // Puts a separator only between shown values, never after the last one.
                if (time < entriesToShow - 1) {
                    sb.append(", ");
                }
            }
            sb.append("]\n");
            sb.append("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n");
        }
        Log.d(TAG, sb.toString());

        // Clear the load times for the next iteration
        waveLoadTimes.clear();
    }

    void onStrategyIterationStart(@NonNull LoadingStrategy strategy) {
        if (!enabled) {
            return;
        }
        // Drops any times left by an iteration that never reached onStrategyIterationComplete.
        if (waveLoadTimes != null) {
            waveLoadTimes.clear();
        }

        // Walks the strategy only to count and name its waves; they are not added to the map here,
        // so waves that never start a wave iteration do not appear in the summary.
        Iterator<LoadingStrategy.Wave> waveIterator = strategy.iterator();
        int waveCount = 0;
        StringBuilder waveSb = new StringBuilder();
        while (waveIterator.hasNext()) {
            LoadingStrategy.Wave wave = waveIterator.next();
            waveCount++;
            waveSb.append(wave.toString());
            if (waveIterator.hasNext()) {
                waveSb.append(", ");
            }
        }
        if (waveCount == 0) {
            Log.d(TAG, "Iterating over empty LoadingStrategy. No thumbnails will be loaded.");
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("Iterating over LoadingStrategy with ").append(waveCount).append(" waves: [").append(waveSb).append("]");
            Log.d(TAG, sb.toString());
        }
    }

    void onWaveIterationStart(@NonNull LoadingStrategy.Wave currentWave) {
        if (!enabled || waveLoadTimes == null) {
            return;
        }
        // put replaces any existing list, so starting the same wave twice discards the times it
        // recorded before.
        waveLoadTimes.put(currentWave, new ArrayList<>());
        this.currentWave = currentWave;
    }

    /**
     * The wave argument is not checked against the current one; any call unsets it.
     */
    void onWaveIterationEnd(@NonNull LoadingStrategy.Wave currentWave) {
        if (!enabled) {
            return;
        }
        this.currentWave = null;
    }

    static void onEntryLoad(@NonNull ThumbnailEntry thumbnailEntry) {
        if (ThumbsPlugin.DEBUG) {
            Log.d(TAG, "Loading Thumbnail entry for time: " + TimeUtils.timeToString(thumbnailEntry.timestampUs) + ", uri: " + thumbnailEntry.imageUri);
        }
    }
}
