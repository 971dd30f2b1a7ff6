/*
 * A view that shows sample subtitle text in the current subtitle style, for settings screens.
 * It follows style changes like any SubtitlesStyleObserver.
 */
package com.branovex.android.subtitles;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

public interface SubtitlesPreview extends SubtitlesStyleObserver {

    /**
     * @return The preview view, created on first call.
     */
    @NonNull
    View getView(@NonNull Context context);

    /**
     * Sets the sample text the preview shows.
     */
    void setText(@NonNull String text);
}
