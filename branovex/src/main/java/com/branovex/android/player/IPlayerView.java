/*
 * What the SDK and its plugins need from a view that shows a PlayerController's video: the
 * controller (created on demand, or only if present), the root and video view groups to add views
 * to, the lifecycle delegate, the scaling mode, visibility and the surface. PlayerView implements
 * it.
 */
package com.branovex.android.player;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A view that displays a {@link PlayerController}.
 */
public interface IPlayerView {

    /**
     * The controller of this view; one is created if there is none yet.
     */
    @NonNull
    PlayerController getPlayerController();

    /**
     * The controller of this view, or null when there is none; none is created.
     */
    @Nullable
    PlayerController tryPlayerController();

    void setPlayerController(@Nullable PlayerController playerController);

    @NonNull
    PlayerViewLifecycleDelegate getLifecycleDelegate();

    /**
     * One of PlayerView's SCALING_MODE_ constants.
     */
    int getScalingMode();

    void setScalingMode(int scalingMode);

    /**
     * Shows or hides the view.
     */
    void setVisible(boolean visible);

    /**
     * Creates the surface the video is rendered to.
     */
    void prepareSurface();

    /**
     * Removes the surface and detaches it from the controller.
     */
    void removeSurface();

    /**
     * The group that holds the video and all component views.
     */
    @NonNull
    ViewGroup getRootView();

    /**
     * The group that holds the video surface.
     */
    @NonNull
    ViewGroup getVideoView();
}
