/*
 * Builds previews for the default subtitle renderer: each build returns a new ExoSubtitlesPreview,
 * which draws with the media library's SubtitleView.
 */
package com.branovex.android.subtitles;

import androidx.annotation.NonNull;

public class ExoSubtitlesPreviewBuilder implements SubtitlesPreviewBuilder {

    @NonNull
    @Override
    public SubtitlesPreview build() {
        return new ExoSubtitlesPreview();
    }
}
