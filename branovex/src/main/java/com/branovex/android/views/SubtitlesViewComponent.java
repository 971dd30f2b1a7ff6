/*
 * A player view component whose single view draws subtitles. Besides what every single-view
 * component does, it hands out its view to the subtitle renderer that draws into it, and lets the
 * subtitle margins be set. The view type is left to the subclass.
 */
package com.branovex.android.views;

import android.view.View;

import androidx.annotation.Nullable;

import com.branovex.android.player.PlayerViewPlugin;

public abstract class SubtitlesViewComponent<T extends View> extends PlayerViewPlugin.SingleViewPlayerViewComponent<T> {

    /**
     * @return The subtitle view, or null before it is attached or when it could not be created.
     */
    @Nullable
    @Override
    public T getView() {
        return super.getView();
    }

    /**
     * Sets the space, in pixels, kept free around the subtitles.
     */
    public abstract void setSubtitlesMargins(int left, int top, int right, int bottom);
}
