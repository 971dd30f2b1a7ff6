/* Stand-in for the media3 fork's EncryptionKeyCache (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.hls;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * The AES keys of HLS segments by key URI, so a key is loaded once. The fork lets the app supply
 * its own store by overriding the four methods; this base keeps the keys in memory.
 */
public class EncryptionKeyCache {

    private final Map<Uri, byte[]> keys = new HashMap<>();

    public EncryptionKeyCache() {
    }

    @Nullable
    public synchronized byte[] get(@Nullable Uri uri) {
        return uri == null ? null : keys.get(uri);
    }

    /** Stores the key; returns the key stored before for the URI, or null. */
    @Nullable
    public synchronized byte[] put(Uri uri, byte[] encryptionKey) {
        return keys.put(uri, encryptionKey);
    }

    public synchronized boolean containsUri(Uri uri) {
        return keys.containsKey(uri);
    }

    @Nullable
    public synchronized byte[] remove(Uri uri) {
        return keys.remove(uri);
    }
}
