/*
 * Makes subtitle previews that match the subtitle renderer in use; the installed builder is kept
 * in PlayerSDK.SUBTITLE_PREVIEW_BUILDER.
 */
package com.branovex.android.subtitles;

import androidx.annotation.NonNull;

public interface SubtitlesPreviewBuilder {

    @NonNull
    SubtitlesPreview build();
}
