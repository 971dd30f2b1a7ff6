/*
 * Track renderer plugin for ClearKey-protected audio and video: each player model builder gets its own
 * ClearkeyTrackRendererBuilder, which decides whether it handles a track and makes the renderers and
 * the DRM licence manager for it. Registered by the DefaultPlayerPlugin.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

/**
 * Renderer plugin for ClearKey-protected tracks.
 */
public class ClearkeyTrackRendererPlugin implements TrackRendererPlugin {

    @NonNull
    @Override
    public TrackRendererBuilder create() {
        return new ClearkeyTrackRendererBuilder();
    }
}
