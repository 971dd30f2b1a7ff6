/*
 * Registers a subtitle renderer that hands decoded cues to a SubtitleView taken from the player
 * controller. Constructing the plugin also registers, with PlayerSDK, a controller plugin that
 * gives each controller an ExoSubtitleComponent, and an empty plugin that only carries PLUGIN_ID.
 * When a renderer is built, the Builder looks up that component and the view, styles the view, and
 * wraps an ExoTextRenderer in a TextRenderer. The component keeps the ExoTextRenderer as its view
 * listener, so later view changes swap the view the cues go to. All TextRenderers share one
 * decoder factory that sends TTML to RelaxedTtmlDecoder.
 */
package com.branovex.android.player;

import android.content.Context;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.utils.ViewScanner;
import com.branovex.logutils.Log;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.text.CueGroup;
import com.branovex.media3.exoplayer.RendererCapabilities;
import com.branovex.media3.exoplayer.text.SubtitleDecoderFactory;
import com.branovex.media3.exoplayer.text.TextOutput;
import com.branovex.media3.exoplayer.text.TextRenderer;
import com.branovex.media3.extractor.text.SubtitleDecoder;
import com.branovex.media3.ui.CaptionStyleCompat;
import com.branovex.media3.ui.SubtitleView;
import com.branovex.subtitles.presentation.SubtitlesStyle;

import java.util.Collection;

/**
 * A renderer plugin for subtitles that uses the ExoPlayer renderer.
 * <p>
 * In addition to the creation of the renderer this plugin also registers a controller plugin that provides the
 * {@link ExoSubtitleComponent}, and a plain plugin with the id {@link #PLUGIN_ID}.
 */
@SuppressWarnings("WeakerAccess")
public class ExoSubtitlesRendererPlugin implements TrackRendererPlugin {
    private static final String TAG = "DefaultSubtitles";
    /**
     * Id of the empty plugin registered in the constructor.
     */
    static final String PLUGIN_ID = "subtitles-native";

    /**
     * Each construction registers both helper plugins again, so creating more than one instance
     * registers them more than once.
     */
    public ExoSubtitlesRendererPlugin() {
        PlayerSDK.register(new ExoSubtitlesControllerPlugin());

        // Register a plain plugin under the plugin id
        PlayerSDK.register(new Plugin() {
            // Nothing to set up: this plugin only exists so its id is registered.
            @Override
            protected void register() {

            }

            @NonNull
            @Override
            public String getId() {
                return PLUGIN_ID;
            }
        });
    }

    @NonNull
    @Override
    public TrackRendererBuilder create() {
        // Returns a fresh Builder on every call; all Builders read the outer instance's
        // subtitleDecoderFactory.
        return new Builder();
    }

    public static class ExoSubtitleComponent extends VisualComponentProxy {
        @Override
        @NonNull
        public Class id() {
            // Returns its own class so that
            // playerController.getComponent(ExoSubtitleComponent.class) in createRenderer finds
            // this component.
            return ExoSubtitleComponent.class;
        }
    }

    private class ExoSubtitlesControllerPlugin implements PlayerControllerPlugin {
        @Override
        @Nullable
        public Component create(PlayerController playerController) {
            // Every controller gets its own component, so each controller's renderer is bound to
            // its own view listener.
            return new ExoSubtitleComponent();
        }
    }

    /**
     * The builder responsible for creating the actual renderer.
     */
    class Builder implements TrackRendererBuilder {
        @Override
        public boolean isTypeSupported(@NonNull Type type, @Nullable DrmConfiguration drmConfiguration) {
            // Only the subtitle type is accepted; the DRM configuration plays no part.
            return type == Type.Subtitle;
        }

        @Override
        public boolean isDefault() {
            return false;
        }

        @Nullable
        @Override
        public RendererCapabilities getRendererCapabilities(@NonNull Context context, @NonNull Type type, @Nullable DrmConfiguration drmConfiguration) {
            if (isTypeSupported(type, drmConfiguration)) {
                // Capabilities come from a renderer with no view, no looper and no component, so
                // nothing is bound; support is decided by the shared decoder factory.
                return createTextRenderer(null, null, null);
            } else {
                return null;
            }
        }

        @Nullable
        @Override
        public TrackRendererContainer createRenderer(@NonNull Type type, @NonNull PlayerController playerController, @Nullable DrmConfiguration drmConfiguration) {
            if (isTypeSupported(type, drmConfiguration)) {
                SubtitleView subtitleView = (SubtitleView) playerController.getComponentView(DefaultPlayerPlugin.EXO_SUBTITLE_VIEW_ID);
                ExoSubtitleComponent subtitleComponent = playerController.getComponent(ExoSubtitleComponent.class);
                // The component is required, because it is what later passes view changes to the
                // renderer; without it creation fails.
                if (subtitleComponent == null) {
                    throw new IllegalStateException("ExoSubtitleComponent not found in PlayerController");
                }
                // A missing view is not fatal: the renderer is still built, cues are only logged
                // until onComponentViewsChanged supplies a view.
                if (subtitleView == null) {
                    Log.w(TAG, "SubtitleView component View not found.");
                } else {
                    // Set custom subtitle styling
                    subtitleView.setStyle(new CaptionStyleCompat(SubtitlesStyle.DEFAULT_FOREGROUND_COLOR,
                            SubtitlesStyle.DEFAULT_BACKGROUND_COLOR,
                            SubtitlesStyle.DEFAULT_WINDOW_COLOR,
                            mapToExoEdgeType(SubtitlesStyle.DEFAULT_EDGE_TYPE),
                            SubtitlesStyle.DEFAULT_EDGE_COLOR,
                            SubtitlesStyle.DEFAULT_TYPEFACE));
                }

                // The player's looper is passed as the output looper, so onCues runs on that
                // thread.
                TextRenderer textRenderer = createTextRenderer(subtitleView, playerController.getPlayerLooper(), subtitleComponent);
                return new TrackRendererContainer(textRenderer, DefaultPlayerPlugin.EXO_SUBTITLE_VIEW_ID);
            } else {
                return null;
            }
        }

        @NonNull
        private TextRenderer createTextRenderer(@Nullable SubtitleView view, @Nullable Looper outputLooper, @Nullable ExoSubtitleComponent subtitleComponent) {
            ExoTextRenderer textRenderer = new ExoTextRenderer(view);
            if (subtitleComponent != null){
                subtitleComponent.setComponentViewListener(textRenderer);
            }
            return new TextRenderer(textRenderer, outputLooper, subtitleDecoderFactory);
        }

        /**
         * Holds the current SubtitleView, which can be replaced or cleared through the component,
         * and draws each cue group into it.
         */
        private class ExoTextRenderer implements TextOutput, PlayerControllerPlugin.ComponentViewListener {

            @Nullable
            private SubtitleView view;

            ExoTextRenderer(@Nullable SubtitleView view) {
                this.view = view;
            }

            @Override
            public void onCues(@NonNull CueGroup cueGroup) {
                if (view != null) {
                    view.setCues(cueGroup.cues);
                } else {
                    Log.i(TAG, "onCues with null SubtitleView");
                }
            }

            @Override
            public void onComponentViewsChanged(@NonNull PlayerController playerController) {
                // Looks the view up again on every change; the result may be null, after which
                // cues are only logged.
                view = (SubtitleView) playerController.getComponentView(DefaultPlayerPlugin.EXO_SUBTITLE_VIEW_ID);
            }

            @Override
            @Nullable
            public Collection<Pair<Integer, View>> scanComponentViews(@NonNull ViewGroup container) {
                // Tells the controller which child views of the container count as the subtitle
                // view: those of type SubtitleView under the subtitle view id.
                return ViewScanner.scanComponentView(container, DefaultPlayerPlugin.EXO_SUBTITLE_VIEW_ID, SubtitleView.class);
            }
        }

        /**
         * Values 1 to 4 pass through unchanged and everything else becomes 0; for example 3 gives
         * 3 and 7 or -1 gives 0.
         */
        private int mapToExoEdgeType(int subtitlesEdgeType) {
            switch (subtitlesEdgeType) {
                case 1:
                    return 1;
                case 2:
                    return 2;
                case 3:
                    return 3;
                case 4:
                    return 4;
                default:
                    return 0;
            }
        }
    }

    /**
     * Shared by every TextRenderer built by this plugin instance.
     */
    private SubtitleDecoderFactory subtitleDecoderFactory = new SubtitleDecoderFactory() {
        @Override
        public boolean supportsFormat(Format format) {
            // TTML is always reported as supported, whatever the default factory says; other
            // formats defer to the default.
            if ("application/ttml+xml".equals(format.sampleMimeType)) {
                return true;
            }
            return SubtitleDecoderFactory.DEFAULT.supportsFormat(format);
        }

        @Override
        public SubtitleDecoder createDecoder(Format format) {
            // Must match supportsFormat, so every format accepted there gets a decoder here.
            if ("application/ttml+xml".equals(format.sampleMimeType)) {
                return new RelaxedTtmlDecoder();
            }
            return SubtitleDecoderFactory.DEFAULT.createDecoder(format);
        }
    };
}
