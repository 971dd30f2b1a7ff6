/*
 * Records one transition between two playback states, with an optional reason and a metadata
 * bundle meant to be keyed by the constants declared here. Instances are built only inside this
 * package, since the constructor is package-private. The fields never change after construction,
 * and the stored bundle is never handed out directly.
 */
package com.branovex.android.player.state;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A transition of the player from one playback state to another.
 */
public final class PlaybackStateChange{

    /**
     * Metadata key for the target position of a seek operation.
     */
    public static final String KEY_TARGET_POSITION_MS           = "target_position";


    /**
     * Metadata key for the current playing position.
     */
    public static final String KEY_CURRENT_POSITION_MS           = "current_position";

    private @NonNull final PlaybackState previousState;
    private @NonNull final PlaybackState currentState;
    private @Nullable final PlaybackStateTransitionReason reason;
    /**
     * Metadata from the domain of metadata keys of this class.
     */
    private @NonNull final Bundle metadata;

    /**
     * The reason may be {@code null}; the metadata is copied.
     */
    PlaybackStateChange(@NonNull PlaybackState previousState,
                        @NonNull PlaybackState currentState,
                        @Nullable PlaybackStateTransitionReason reason,
                        @NonNull Bundle metadata){
        // The annotations are not enforced at runtime, so these checks reject null states or
        // metadata before any field is assigned; a null reason is accepted and stored as is.
        if (previousState == null) {
            throw new NullPointerException("NULL previous state not permitted");
        }
        if (currentState == null) {
            throw new NullPointerException("NULL current state not permitted");
        }
        if (metadata == null) {
            throw new NullPointerException("NULL metadata not permitted");
        }
        this.previousState = previousState;
        this.currentState = currentState;
        this.reason = reason;
        this.metadata = new Bundle(metadata);
    }

    public @NonNull PlaybackState getPreviousState() {
        return previousState;
    }

    public @NonNull PlaybackState getCurrentState() {
        return currentState;
    }

    public @Nullable PlaybackStateTransitionReason getReason() {
        return reason;
    }

    /**
     * Returns a copy of the metadata bundle.
     */
    public @NonNull Bundle getMetadata() {
        // Every call builds a fresh Bundle, so edits to the returned copy never reach the stored
        // metadata or what other callers see.
        return new Bundle(metadata);
    }
}
