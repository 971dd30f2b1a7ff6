/*
 * Pairs a playlist entry's PlayerConfig with the Throwable that made it fail; both are set once
 * and never change.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

final class FailedPlaylistItem {

    @NonNull
    final PlayerConfig config;
    @NonNull
    final Throwable cause;

    FailedPlaylistItem(@NonNull PlayerConfig config, @NonNull Throwable throwable) {
        this.config = config;
        cause = throwable;
    }

}
