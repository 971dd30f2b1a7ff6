/*
 * Track renderer plugin for PlayReady-protected audio and video: each player model builder gets its own
 * PlayreadyTrackRendererBuilder, which decides whether it handles a track and makes the renderers and
 * the DRM licence manager for it. Registered by the DefaultPlayerPlugin.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

/**
 * Renderer plugin for PlayReady-protected tracks.
 */
public class PlayreadyTrackRendererPlugin implements TrackRendererPlugin {

    @NonNull
    @Override
    public TrackRendererBuilder create() {
        return new PlayreadyTrackRendererBuilder();
    }
}
