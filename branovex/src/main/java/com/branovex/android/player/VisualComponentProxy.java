/*
 * A visual controller component whose view handling is done by another object, set later (for
 * example the subtitle renderer, which is created after the component): view changes and view
 * scans are passed on to that listener, and are ignored while none is set. The open and destroy
 * callbacks do nothing.
 */
package com.branovex.android.player;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;

/**
 * A {@link PlayerControllerPlugin.VisualComponent} that forwards view events to a listener.
 */
public abstract class VisualComponentProxy implements PlayerControllerPlugin.VisualComponent {

    @Nullable
    private volatile PlayerControllerPlugin.ComponentViewListener componentViewListener;

    /**
     * Sets the object view events go to; null stops forwarding.
     */
    public void setComponentViewListener(@Nullable PlayerControllerPlugin.ComponentViewListener componentViewListener) {
        this.componentViewListener = componentViewListener;
    }

    @Override
    public void onComponentViewsChanged(@NonNull PlayerController playerController) {
        PlayerControllerPlugin.ComponentViewListener listener = componentViewListener;
        if (listener != null) {
            listener.onComponentViewsChanged(playerController);
        }
    }

    @Nullable
    @Override
    public Collection<Pair<Integer, View>> scanComponentViews(@NonNull ViewGroup container) {
        PlayerControllerPlugin.ComponentViewListener listener = componentViewListener;
        return listener != null ? listener.scanComponentViews(container) : null;
    }

    @Override
    public void onOpenBundle(@NonNull PlayerController controller, @NonNull Bundle bundle) {
    }

    @Override
    public void onOpenState(@NonNull PlayerController controller, @NonNull PlayerConfig state) {
    }

    @Override
    public void onDestroy(@NonNull PlayerController controller) {
    }
}
