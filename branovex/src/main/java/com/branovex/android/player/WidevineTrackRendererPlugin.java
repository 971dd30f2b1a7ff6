/*
 * Track renderer plugin for Widevine-protected audio and video: each player model builder gets its own
 * WidevineTrackRendererBuilder, which decides whether it handles a track and makes the renderers and
 * the DRM licence manager for it. Registered by the DefaultPlayerPlugin.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

/**
 * Renderer plugin for Widevine-protected tracks.
 */
public class WidevineTrackRendererPlugin implements TrackRendererPlugin {

    @NonNull
    @Override
    public TrackRendererBuilder create() {
        return new WidevineTrackRendererBuilder();
    }
}
