/*
 * Receives the subtitle style whenever the app changes it, so whatever draws subtitles (a
 * renderer that draws them itself, or a style adapter for a subtitle view) can follow it.
 */
package com.branovex.android.subtitles;

import androidx.annotation.Nullable;

import com.branovex.subtitles.presentation.SubtitlesStyle;

public interface SubtitlesStyleObserver {

    /**
     * @param style The new style, or null to go back to the default look.
     */
    void onStyleChange(@Nullable SubtitlesStyle style);
}
