/*
 * The playlist's internal copy of an item's PlayerConfig, resolved with the playlist's settings.
 * A playlist may hold the same content more than once, and each item must stay a distinct key in
 * the maps that track items, windows and their event messages; so, unlike PlayerConfig, a
 * PlaylistConfig is equal only to itself.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

/**
 * A {@link PlayerConfig} of one playlist item.
 */
final class PlaylistConfig extends PlayerConfig {

    PlaylistConfig(@NonNull PlayerConfig.Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
