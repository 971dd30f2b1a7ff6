/*
 * Plugs the subtitle renderer into the player SDK. register installs a track renderer plugin, a
 * player view plugin, the native library name and the global subtitle preview builder. When the
 * player asks for a subtitle track renderer, the Builder checks the plugin's enabled flag. It then
 * takes the SubtitlesView from the player view's SubtitlesViewComponent, or creates one directly,
 * and wraps a SubtitlesTrackRenderer bound to that view and the controller's main looper.
 */
package com.branovex.sdk.subtitles;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.CLLibraryLoader;
import com.branovex.android.player.IPlayerView;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.PlayerViewPlugin;
import com.branovex.android.player.TrackRendererPlugin;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.views.SubtitlesViewComponent;
import com.branovex.media3.exoplayer.RendererCapabilities;

public class SubtitlesPlugin extends Plugin {

    private static final String TAG = "SubtitlesPlugin";
    /**
     * Read only by isTypeSupported, each time it is called, so a change gates capability and
     * renderer requests made after it.
     */
    private boolean enabled = true;

    @Override
    protected void register() {
        PlayerSDK.register(new SubtitlesTrackRendererPlugin());
        PlayerSDK.register(new SubtitlesPlayerViewPlugin(this));
        CLLibraryLoader.register("subtitlesplugin");
        PlayerSDK.SUBTITLE_PREVIEW_BUILDER = new BranovexSubtitlesPreviewBuilder();
    }

    /**
     * Checks if the renderer is temporarily disabled or not
     *
     * @return true if it is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Enables or disables the subtitles renderer explicitly
     *
     * @param enabled true if it is enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    /**
     * A static nested class, so it holds the plugin explicitly and passes it to each
     * SubtitlesViewComponentImpl it creates.
     */
    private static class SubtitlesPlayerViewPlugin implements PlayerViewPlugin {
        @NonNull
        private final SubtitlesPlugin subtitlesPlugin;

        public SubtitlesPlayerViewPlugin(@NonNull SubtitlesPlugin subtitlesPlugin) {
            this.subtitlesPlugin = subtitlesPlugin;
        }

        @Nullable
        @Override
        public PlayerViewComponent create() {
            return new SubtitlesViewComponentImpl(subtitlesPlugin);
        }

        @Override
        public String toString() {
            return "SubtitleViewComponent";
        }
    }

    /**
     * An inner class rather than a static one: the Builder's isEnabled calls read the enclosing
     * plugin's enabled flag.
     */
    private class SubtitlesTrackRendererPlugin implements TrackRendererPlugin {
        @NonNull
        @Override
        public TrackRendererBuilder create() {
            return new Builder();
        }

        class Builder implements TrackRendererBuilder {

            @Override
            public boolean isTypeSupported(@NonNull Type type, @Nullable DrmConfiguration configuration) {
                // Accepts only the Subtitle type, and only while the plugin is enabled.
                return isEnabled() && type == Type.Subtitle;
            }

            @Override
            public boolean isDefault() {
                return true;
            }

            @Nullable
            @Override
            public RendererCapabilities getRendererCapabilities(@NonNull Context context, @NonNull Type type, @Nullable DrmConfiguration drmConfiguration) {
                // Capabilities are reported only for supported types; any other request gets null.
                if (isTypeSupported(type, drmConfiguration)) {
                    return SubtitlesTrackRenderer.RENDERER_CAPABILITIES;
                }
                return null;
            }

            @Nullable
            @Override
            public TrackRendererContainer createRenderer(@NonNull Type type, @NonNull PlayerController playerController, @Nullable DrmConfiguration drmConfiguration) throws BranovexPlayerException {
                if (isTypeSupported(type, drmConfiguration)) {
                    SubtitlesView subtitlesViewContainer = null;
                    IPlayerView playerView = playerController.getPlayerView();
                    // Only a PlayerView exposes components; any other IPlayerView falls through to
                    // the manually created view below.
                    if (playerView != null && playerView instanceof PlayerView) {
                        SubtitlesViewComponent component = ((PlayerView) playerView).getComponent(SubtitlesViewComponent.class);
                        if (component != null) {
                            // The component's view is cast to SubtitlesView because the renderer
                            // draws into that type.
                            subtitlesViewContainer = (SubtitlesView) component.getView();
                        }
                    }
                    if (subtitlesViewContainer == null) {
                        Log.w(TAG, "Unable to get Subtitles view from the player view component, manually creating the view now! You can not use the SubtitlesViewComponent to access it!");
                        // This fallback view is not registered with the component, so it cannot be
                        // reached through SubtitlesViewComponent, as the warning says.
                        subtitlesViewContainer = new SubtitlesView(playerController.getContext(), playerController.getPlayerView());
                    }
                    // The renderer runs on the controller's main looper and is registered under
                    // the subtitles view id that SubtitlesViewComponentImpl defines.
                    return new TrackRendererContainer(new SubtitlesTrackRenderer(subtitlesViewContainer, playerController.getMainHandler().getLooper(), playerController), SubtitlesViewComponentImpl.SUBTITLES_VIEW_ID);
                }
                return null;
            }

        }

    }

}
