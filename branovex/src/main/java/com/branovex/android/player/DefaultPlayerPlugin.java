/*
 * Registers the default set of plugins under the id "default". These are track renderer plugins
 * for clear and DRM-protected content, subtitles and metadata, a subtitle view plugin, and player
 * plugins for DASH, HLS, Smooth Streaming and extractor-based playback. It also installs the
 * subtitle preview builder in a global PlayerSDK field. The nested view plugin produces components
 * that create a SubtitleView and add it to the player view's root.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;
import com.branovex.android.subtitles.ExoSubtitlesPreviewBuilder;
import com.branovex.android.views.SubtitlesViewComponent;
import com.branovex.logutils.Log;
import com.branovex.media3.ui.SubtitleView;
import com.branovex.sdk.R;

public final class DefaultPlayerPlugin extends Plugin {

    /**
     * Returned by the subtitle component below as its view id.
     */
    public static final int EXO_SUBTITLE_VIEW_ID = R.id.presto_exo_subtitle_view;

    @Override
    @NonNull
    public String getId() {
        return "default";
    }

    @Override
    protected void register() {
        PlayerSDK.register(new ClearTrackRendererPlugin());
        PlayerSDK.register(new WidevineTrackRendererPlugin());
        PlayerSDK.register(new PlayreadyTrackRendererPlugin());
        PlayerSDK.register(new ClearkeyTrackRendererPlugin());
        PlayerSDK.register(new WiseplayTrackRendererPlugin());
        PlayerSDK.register(new ExoSubtitlesRendererPlugin());
        PlayerSDK.register(new ExoSubtitlesPlayerViewPlugin());
        PlayerSDK.register(new MetadataTrackRendererPlugin());
        // Assigning the global field replaces any preview builder set before registration.
        PlayerSDK.SUBTITLE_PREVIEW_BUILDER = new ExoSubtitlesPreviewBuilder();
        PlayerSDK.register(new DashPlayerPlugin());
        PlayerSDK.register(new HlsPlayerPlugin());
        PlayerSDK.register(new SmoothStreamingPlayerPlugin());
        PlayerSDK.register(new ExtractorPlayerPlugin());
    }

    /**
     * View plugin handed to PlayerSDK; every create call returns a new component instance, and
     * toString supplies its display name.
     */
    private static class ExoSubtitlesPlayerViewPlugin implements PlayerViewPlugin {

        @NonNull
        @Override
        public PlayerViewComponent create() {
            return new ExoSubtitlesViewComponentImpl();
        }

        @NonNull
        @Override
        public String toString() {
            return "DefaultSubtitlesViewComponent";
        }
    }
    
    /**
     * Subtitle component backed by the media library's SubtitleView, created in code from the
     * player view's context.
     */
    private static class ExoSubtitlesViewComponentImpl extends SubtitlesViewComponent<SubtitleView> {

        private static final String TAG = "ExoSubtitlesViewComponentImpl";

        @Nullable
        @Override
        public Class id() {
            // The component's own class serves as its id.
            return ExoSubtitlesViewComponentImpl.class;
        }

        @Override
        protected int getViewId() {
            return EXO_SUBTITLE_VIEW_ID;
        }

        @Override
        @Nullable
        protected SubtitleView createView(@NonNull PlayerView playerView) {
            return new SubtitleView(playerView.getContext());
        }

        @Override
        protected void attachView(@NonNull PlayerView playerView, @NonNull SubtitleView subtitleView) {
            // The view is appended to the player view's root container, after any children already
            // there.
            playerView.getRootView().addView(subtitleView);
        }

        @Override
        public int getViewElevation() {
            // No elevation is applied to the subtitle view.
            return 0;
        }

        @Override
        public void setSubtitlesMargins(int left, int top, int right, int bottom) {
            // Margins are not supported here; the call only logs a warning and leaves the layout
            // unchanged.
            Log.w(TAG, "Subtitles margins are not implemented");
        }
    }
}
