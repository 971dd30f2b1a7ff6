/*
 * Shows sample subtitle text for a style preview in a lazily created SubtitlesView. getView
 * creates the view once, and setText and size changes both rebuild its model through updateModel,
 * which parses the text as a single WebVTT cue and renders it at time zero. onStyleChange passes
 * the style straight to the view. Text set before the view exists is applied once the view is
 * first sized.
 */
package com.branovex.sdk.subtitles;

import android.content.Context;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.branovex.android.subtitles.SubtitlesPreview;
import com.branovex.subtitles.presentation.SubtitlesStyle;

class BranovexSubtitlesPreview implements SubtitlesPreview {


    private static final String TAG = "SubtitlesPreview";
    private SubtitlesView view;
    private String text;

    @NonNull
    @Override
    public View getView(@NonNull Context context) {
        if (view == null) {
            // Created on the first call only; later calls return this same view whatever context
            // they pass.
            view = new SubtitlesView(context, null) {
                @Override
                protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                    super.onSizeChanged(w, h, oldw, oldh);
                    // Uses the view's own size as the video size so the cue lays out within the
                    // preview area.
                    setMeasuredVideoDimensions(w, h);
                    BranovexSubtitlesPreview.this.updateModel();
                    BranovexSubtitlesPreview.this.view.invalidate();
                }
            };

            final ImagePool imagePool = new ImagePool();
            view.setImagePool(imagePool);
        }
        return view;
    }

    @Override
    public void setText(@NonNull String s) {
        this.text = s;
        if (view != null) {
            updateModel();
            view.invalidate();
        }
    }

    private void updateModel() {
        if (view == null) {
            return;
        }
        try {
            final SubtitleParserHelper parserHelper = new SubtitleParserHelper(Looper.getMainLooper(), null);
            // The text becomes the only cue and starts at 0, so update(0) below displays it.
            parserHelper.parse(0, "WEBVTT\n\n1\n00:00:00.000 --> 00:00:1.000\n" + text +"\n", "", 0);
            view.setJNIHelper(parserHelper);
            view.update(0);

        } catch (Exception e) {
            Log.e(TAG, "Error while parsing subtitle:" + e.getMessage(), e);
        }
    }

    @Override
    public void onStyleChange(@Nullable SubtitlesStyle style) {
        if (view != null) {
            view.onStyleChange(style);
            view.invalidate();
        }
    }
}
