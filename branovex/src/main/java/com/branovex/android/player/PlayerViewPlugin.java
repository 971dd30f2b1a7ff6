/*
 * A plugin that adds views to every PlayerView: each PlayerView asks every registered plugin for
 * a component, sorts the components by elevation and lets each attach its views; the views are
 * handed to the view's controller as component views by their ids. SingleViewPlayerViewComponent
 * is the common case of a component with one view: it creates the view, gives it its id, attaches
 * it and keeps it.
 */
package com.branovex.android.player;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.Collections;

/**
 * Creates a {@link PlayerViewComponent} for each {@link PlayerView}.
 */
public interface PlayerViewPlugin {

    @Nullable
    PlayerViewComponent create();

    /**
     * The views a plugin adds to one player view.
     */
    interface PlayerViewComponent {

        /**
         * The id the component is found by with PlayerView.getComponent, or null.
         */
        @Nullable
        Class id();

        /**
         * Components with a lower elevation are attached first and lie below the others.
         */
        int getViewElevation();

        /**
         * Creates the component's views and adds them to the player view.
         *
         * @return the added views.
         */
        @NonNull
        Collection<View> attachToPlayerView(@NonNull PlayerView playerView);
    }

    /**
     * A component with a single view.
     *
     * @param <V> the type of the view.
     */
    abstract class SingleViewPlayerViewComponent<V extends View> implements PlayerViewComponent {

        @Nullable
        private V view;

        /**
         * The component's class.
         */
        @Nullable
        @Override
        public Class id() {
            return getClass();
        }

        /**
         * The id given to the view.
         */
        protected abstract int getViewId();

        /**
         * @return the view, or null when it cannot be created.
         */
        @Nullable
        protected abstract V createView(@NonNull PlayerView playerView);

        /**
         * Adds the view to the player view.
         */
        protected abstract void attachView(@NonNull PlayerView playerView, @NonNull V view);

        /**
         * The attached view, or null before attaching or when it could not be created.
         */
        @Nullable
        protected V getView() {
            return view;
        }

        @NonNull
        @Override
        public Collection<View> attachToPlayerView(@NonNull PlayerView playerView) {
            V created = createView(playerView);
            if (created == null) {
                return Collections.emptyList();
            }
            created.setId(getViewId());
            attachView(playerView, created);
            view = created;
            return Collections.singletonList(created);
        }
    }
}
