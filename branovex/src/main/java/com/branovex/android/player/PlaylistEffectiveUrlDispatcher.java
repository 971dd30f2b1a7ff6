/*
 * Remembers the latest original and effective URL reported for each player configuration, and
 * forwards them to a callback only for the configuration that is current. onEffectiveUrlChanged
 * always records the pair and notifies at once only when the configuration is current.
 * fireEffectiveUrl replays a stored pair later, and removeEffectiveUrl and clear drop entries.
 */
package com.branovex.android.player;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.IdentityHashMap;
import java.util.Map;

final class PlaylistEffectiveUrlDispatcher {
    interface Callback {
        void notifyEffectiveUrl(@NonNull PlayerConfig playerConfig,
                                @NonNull Uri originalUrl,
                                @NonNull Uri effectiveUrl);
    }

    private static final class EffectiveUrl {
        @NonNull
        final Uri originalUrl;

        @NonNull
        final Uri effectiveUrl;

        EffectiveUrl(@NonNull Uri originalUrl, @NonNull Uri effectiveUrl) {
            this.originalUrl = originalUrl;
            this.effectiveUrl = effectiveUrl;
        }
    }

    @NonNull
    private final Map<PlayerConfig, EffectiveUrl> effectiveUrls = new IdentityHashMap<>();

    void onEffectiveUrlChanged(@NonNull PlayerConfig playerConfig,
                               @Nullable PlayerConfig currentConfig,
                               @NonNull Uri originalUrl,
                               @NonNull Uri effectiveUrl,
                               @NonNull Callback callback) {
        EffectiveUrl previous = new EffectiveUrl(originalUrl, effectiveUrl);
        effectiveUrls.put(playerConfig, previous);

        // This is a reference comparison. A null currentConfig never matches because playerConfig
        // is non-null, so the pair is stored but not delivered.
        if (playerConfig == currentConfig) {
            callback.notifyEffectiveUrl(playerConfig, originalUrl, effectiveUrl);
        }
    }

    @Nullable
    Uri getEffectiveUrl(@Nullable PlayerConfig playerConfig) {
        EffectiveUrl effectiveUrl = effectiveUrls.get(playerConfig);
        return effectiveUrl != null ? effectiveUrl.effectiveUrl : null;
    }

    void fireEffectiveUrl(@NonNull PlayerConfig playerConfig, @NonNull Callback callback) {
        EffectiveUrl effectiveUrl = effectiveUrls.get(playerConfig);
        // Nothing is sent when no URL was recorded for this configuration, or when its entry was
        // removed or cleared.
        if (effectiveUrl != null) {
            callback.notifyEffectiveUrl(playerConfig, effectiveUrl.originalUrl,
                    effectiveUrl.effectiveUrl);
        }
    }

    void removeEffectiveUrl(@NonNull PlayerConfig playerConfig) {
        effectiveUrls.remove(playerConfig);
    }

    void clear() {
        effectiveUrls.clear();
    }
}
