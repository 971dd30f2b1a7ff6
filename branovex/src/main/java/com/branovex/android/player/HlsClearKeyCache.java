/*
 * Adapts an application-supplied key store to the EncryptionKeyCache interface that the HLS media
 * source uses. Subclasses implement the four abstract methods. The private anonymous keyCache
 * forwards each EncryptionKeyCache call unchanged to those methods, and getExoCache hands that
 * adapter out within the package.
 */
package com.branovex.android.player;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.media3.exoplayer.hls.EncryptionKeyCache;

public abstract class HlsClearKeyCache {

    @NonNull
    private final EncryptionKeyCache keyCache = new EncryptionKeyCache() {

        @Nullable
        @Override
        public byte[] get(@Nullable Uri uri) {
            // get passes a null uri straight through, so implementations of get must accept null.
            return HlsClearKeyCache.this.get(uri);
        }

        @Nullable
        @Override
        public byte[] put(@NonNull Uri uri, @NonNull byte[] key) {
            return HlsClearKeyCache.this.put(uri, key);
        }

        @Override
        public boolean containsUri(@NonNull Uri uri) {
            return HlsClearKeyCache.this.containsUri(uri);
        }

        @Nullable
        @Override
        public byte[] remove(@NonNull Uri uri) {
            return HlsClearKeyCache.this.remove(uri);
        }
    };

    @NonNull
    EncryptionKeyCache getExoCache() {
        return keyCache;
    }

    /**
     * Get a cached key.
     */
    @Nullable
    public abstract byte[] get(@Nullable Uri keyUri);

    /**
     * Set a cached key.
     */
    @Nullable
    public abstract byte[] put(@NonNull Uri keyUri, @NonNull byte[] keyData);

    /**
     * Returns true if there is a key for the given uri.
     */
    public abstract boolean containsUri(@NonNull Uri keyUri);

    /**
     * Remove a key from the cache.
     */
    @Nullable
    public abstract byte[] remove(@NonNull Uri keyUri);

}
