/*
 * Supplies the SubtitlesPreview factory that SubtitlesPlugin installs, returning a new
 * BranovexSubtitlesPreview on every build call.
 */
package com.branovex.sdk.subtitles;

import com.branovex.android.subtitles.SubtitlesPreview;
import com.branovex.android.subtitles.SubtitlesPreviewBuilder;

public class BranovexSubtitlesPreviewBuilder implements SubtitlesPreviewBuilder {

    @Override
    public SubtitlesPreview build() {
        return new BranovexSubtitlesPreview();
    }
}
