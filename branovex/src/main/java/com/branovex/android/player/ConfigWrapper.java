/*
 * Wraps a user's PlayerConfig so that it is a map key by identity: two equal configs given as
 * two instances are two keys, the same instance given twice is one.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

/**
 * Identity key of a {@link PlayerConfig}.
 */
final class ConfigWrapper {

    @NonNull
    final PlayerConfig config;

    ConfigWrapper(@NonNull PlayerConfig config) {
        this.config = config;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfigWrapper && ((ConfigWrapper) o).config == config;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(config);
    }
}
