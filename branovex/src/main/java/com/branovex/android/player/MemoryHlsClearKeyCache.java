/*
 * The default HLS key cache of a PlayerController: keeps the AES keys of an HLS stream in memory,
 * by key URI, for the life of the controller, so a key is fetched once even when its URI repeats
 * in many segments or in several sources of the controller. Safe for use from several loader
 * threads.
 */
package com.branovex.android.player;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory {@link HlsClearKeyCache}.
 */
public class MemoryHlsClearKeyCache extends HlsClearKeyCache {

    @NonNull
    private final Map<Uri, byte[]> keys = new ConcurrentHashMap<>();

    @Nullable
    @Override
    public byte[] get(@Nullable Uri keyUri) {
        return keyUri != null ? keys.get(keyUri) : null;
    }

    /**
     * @return the key stored before under the URI, or null.
     */
    @Nullable
    @Override
    public byte[] put(@NonNull Uri keyUri, @NonNull byte[] keyData) {
        return keys.put(keyUri, keyData);
    }

    @Override
    public boolean containsUri(@NonNull Uri keyUri) {
        return keys.containsKey(keyUri);
    }

    @Nullable
    @Override
    public byte[] remove(@NonNull Uri keyUri) {
        return keys.remove(keyUri);
    }
}
