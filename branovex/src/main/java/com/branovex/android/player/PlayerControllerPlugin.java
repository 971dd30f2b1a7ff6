/*
 * A plugin that adds a component to every PlayerController: when a controller is built, each
 * registered plugin is asked for a Component (null for none). The controller tells its components
 * about each open (first with the Bundle, then with the resolved PlayerConfig) and about its
 * destruction, and finds them again by id with getComponent. Visual components also take part in
 * the component views of the player view: they say which child views they own and hear when the
 * views change.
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
 * Creates a {@link Component} for each {@link PlayerController}.
 */
public interface PlayerControllerPlugin {

    /**
     * @return the component for the given controller, or null for none.
     */
    @Nullable
    Component create(@NonNull PlayerController playerController);

    /**
     * A part of a PlayerController added by a plugin.
     */
    interface Component {

        /**
         * The id the component is found by with PlayerController.getComponent, usually its class.
         */
        Class id();

        /**
         * The controller is about to open the given Bundle.
         */
        void onOpenBundle(@NonNull PlayerController controller, @NonNull Bundle bundle);

        /**
         * The controller opens the given config.
         */
        void onOpenState(@NonNull PlayerController controller, @NonNull PlayerConfig state);

        /**
         * The controller is destroyed.
         */
        void onDestroy(@NonNull PlayerController controller);
    }

    /**
     * Takes part in the component views of a player view.
     */
    interface ComponentViewListener {

        /**
         * The controller's component views changed; look them up again.
         */
        void onComponentViewsChanged(@NonNull PlayerController playerController);

        /**
         * @return the views below the container that belong to this component, by view id, or
         * null for none.
         */
        @Nullable
        Collection<Pair<Integer, View>> scanComponentViews(@NonNull ViewGroup container);
    }

    /**
     * A component with views.
     */
    interface VisualComponent extends Component, ComponentViewListener {
    }
}
