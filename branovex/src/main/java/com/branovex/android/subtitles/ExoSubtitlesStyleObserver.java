/*
 * Keeps one SubtitleView, fixed at construction, in step with subtitle style changes by copying
 * the six style fields into a CaptionStyleCompat.
 */
package com.branovex.android.subtitles;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.media3.ui.CaptionStyleCompat;
import com.branovex.media3.ui.SubtitleView;
import com.branovex.subtitles.presentation.SubtitlesStyle;

public class ExoSubtitlesStyleObserver implements SubtitlesStyleObserver {

    private final SubtitleView view;

    public ExoSubtitlesStyleObserver(@NonNull SubtitleView view) {
        // The observer holds this view for its whole lifetime and never swaps it.
        this.view = view;
    }

    @Override
    public void onStyleChange(@Nullable SubtitlesStyle style) {
        // A null style resets the view to CaptionStyleCompat.DEFAULT instead of failing.
        CaptionStyleCompat exoStyle = style != null
                ? new CaptionStyleCompat(
                style.foregroundColor,
                style.backgroundColor,
                style.windowColor,
                style.edgeType,
                style.edgeColor,
                style.typeface)
                : CaptionStyleCompat.DEFAULT;
        view.setStyle(exoStyle);
    }
}
