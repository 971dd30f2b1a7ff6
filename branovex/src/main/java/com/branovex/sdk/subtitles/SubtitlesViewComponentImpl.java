/*
 * Plugs SubtitlesView into the player's view hierarchy as a view component while SubtitlesPlugin
 * is enabled. createView stores the PlayerView and builds the view with the root view's context,
 * and attachView adds it to the root view. setSubtitlesMargins rewrites the controller's subtitle
 * style with new margins, using the PlayerView stored by createView.
 */
package com.branovex.sdk.subtitles;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.branovex.android.player.PlayerView;
import com.branovex.subtitles.presentation.SubtitlesStyle;
import com.branovex.android.views.SubtitlesViewComponent;

/**
 * Implementation of the SubtitlesViewComponent backed by the {@link SubtitlesPlugin}.
 */
class SubtitlesViewComponentImpl extends SubtitlesViewComponent<SubtitlesView> {

    /**
     * Id of the subtitles view within the player view.
     */
    static final int SUBTITLES_VIEW_ID = View.generateViewId();

    @NonNull
    private final SubtitlesPlugin subtitlesPlugin;

    @Nullable
    private PlayerView playerView;

    SubtitlesViewComponentImpl(@NonNull SubtitlesPlugin subtitlesPlugin) {
        this.subtitlesPlugin = subtitlesPlugin;
    }

    @Nullable
    @Override
    public Class id() {
        // The component reports SubtitlesViewComponent as its id only while the plugin is enabled,
        // and returns null otherwise.
        if (subtitlesPlugin.isEnabled()) {
            return SubtitlesViewComponent.class;
        } else {
            return null;
        }
    }

    @Override
    protected int getViewId() {
        return SUBTITLES_VIEW_ID;
    }

    @Nullable
    @Override
    protected SubtitlesView createView(@NonNull PlayerView playerView) {
        // Stored here so that setSubtitlesMargins has no effect until a view has been created.
        this.playerView = playerView;
        return new SubtitlesView(playerView.getRootView().getContext(), playerView);
    }

    @Override
    protected void attachView(@NonNull PlayerView playerView, @NonNull SubtitlesView view) {
        playerView.getRootView().addView(view);
    }

    @Override
    public int getViewElevation() {
        return 0;
    }

    @Override
    public void setSubtitlesMargins(int left, int top, int right, int bottom) {
        if (playerView != null) {
            SubtitlesStyle subtitlesStyle = playerView.getPlayerController().getSubtitlesStyle();
            SubtitlesStyle.Builder builder;
            // Copying the existing style changes only the margins, and without one a fresh builder
            // is made from the context with its flag set to true.
            if (subtitlesStyle != null) {
                builder = SubtitlesStyle.Builder.create(subtitlesStyle);
            } else {
                builder = SubtitlesStyle.Builder.create(playerView.getRootView().getContext(), true);
            }
            // Sets all four margins on the style in one call, which the controller then receives
            // as its new subtitles style.
            playerView.getPlayerController().setSubtitlesStyle(builder.topMargin(top).bottomMargin(bottom).leftMargin(left).rightMargin(right).get());
        }
    }
}
