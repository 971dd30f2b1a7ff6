/*
 * Track renderer plugin for WisePlay-protected audio and video: each player model builder gets its own
 * WiseplayTrackRendererBuilder, which decides whether it handles a track and makes the renderers and
 * the DRM licence manager for it. Registered by the DefaultPlayerPlugin.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

/**
 * Renderer plugin for WisePlay-protected tracks.
 */
public class WiseplayTrackRendererPlugin implements TrackRendererPlugin {

    @NonNull
    @Override
    public TrackRendererBuilder create() {
        return new WiseplayTrackRendererBuilder();
    }
}
