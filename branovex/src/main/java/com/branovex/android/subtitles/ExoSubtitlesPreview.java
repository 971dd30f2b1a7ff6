/*
 * Shows one sample cue in a SubtitleView so that a subtitle style can be previewed. The text lives
 * in a field and is pushed into the view whenever both exist. Style changes become a
 * CaptionStyleCompat that is applied to that view.
 */
package com.branovex.android.subtitles;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.branovex.media3.common.text.Cue;
import com.branovex.media3.ui.CaptionStyleCompat;
import com.branovex.media3.ui.SubtitleView;
import com.branovex.subtitles.presentation.SubtitlesStyle;

import java.util.Collections;

class ExoSubtitlesPreview implements SubtitlesPreview {

    private String text;
    private com.branovex.media3.ui.SubtitleView view;

    public ExoSubtitlesPreview() {
        // No view exists yet, so this only stores the text for getView.
        setText("Captions will look like this");
    }

    @Override
    public void onStyleChange(SubtitlesStyle style) {
        CaptionStyleCompat exoStyle = new CaptionStyleCompat(
                style.foregroundColor,
                style.backgroundColor,
                style.windowColor,
                style.edgeType,
                style.edgeColor,
                style.typeface);
        // Requires getView to have run first; before that, view is null.
        view.setStyle(exoStyle);
    }

    @NonNull
    @Override
    public View getView(@NonNull Context context) {
        // Built once and reused, even if a later call passes a different Context.
        if (view == null) {
            view = new SubtitleView(context);
            view.setCues(Collections.singletonList(
                    new Cue.Builder().setText(text).build()
            ));
        }

        return view;
    }

    @Override
    public void setText(@NonNull String text) {
        this.text = text;
        if (view != null) {
            view.setCues(Collections.singletonList(
                    new Cue.Builder().setText(text).build()
            ));
        }
    }
}
