package com.branovex.sdk.subtitles;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.branovex.android.player.IPlayerView;
import com.branovex.android.subtitles.SubtitlesStyle;
import com.branovex.android.views.SubtitlesViewComponent;

/**
 * Implementation of the SubtitlesViewComponent backed by the {@link SubtitlesPlugin}.
 */
class SubtitlesViewComponentImpl implements SubtitlesViewComponent {

    private static final String TAG = "SubtitlesPlugin";

    @NonNull
    private final SubtitlesPlugin subtitlesPlugin;

    @Nullable
    private SubtitlesView subtitlesView;

    @Nullable
    private IPlayerView playerView;

    SubtitlesViewComponentImpl(@NonNull SubtitlesPlugin subtitlesPlugin) {
        this.subtitlesPlugin = subtitlesPlugin;
    }

    @Nullable
    @Override
    public Class id() {
        if (subtitlesPlugin.isEnabled()) {
            return SubtitlesViewComponent.class;
        } else {
            return null;
        }
    }

    @Override
    public void onPlayerControllerConnected(@NonNull IPlayerView playerView) {
        this.playerView = playerView;

    }

    @Override
    public void onPlayerControllerDisconnected(@NonNull IPlayerView playerView) {
        this.playerView = null;
        this.subtitlesView = null;
    }

    @Override
    public View getView() {
        if (playerView != null && subtitlesView == null) {
            this.subtitlesView = new SubtitlesView(playerView.getRootView().getContext(), playerView);
        } else if (subtitlesView == null) {
            Log.w(TAG, "Unable to create subtitlesView component! No PlayerView available!");
        }

        return subtitlesView;
    }

    @Override
    public void setSubtitlesMargins(int top, int bottom, int left, int right) {
        if (playerView != null) {
            SubtitlesStyle subtitlesStyle = playerView.getPlayerController().getSubtitlesStyle();
            SubtitlesStyle.Builder builder;
            if (subtitlesStyle != null) {
                builder = SubtitlesStyle.Builder.create(subtitlesStyle);
            } else {
                builder = SubtitlesStyle.Builder.create(playerView.getRootView().getContext(), true);
            }
            playerView.getPlayerController().setSubtitlesStyle(builder.topMargin(top).bottomMargin(bottom).leftMargin(left).rightMargin(right).get());
        }
    }
}
