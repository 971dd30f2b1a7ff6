package com.branovex.android.player;

import androidx.annotation.NonNull;

import com.branovex.media3.exoplayer.offline.FilterableManifest;

/**
 * Called for a fetched manifest, allowing it to be modified before it is parsed.
 */


public interface ManifestModifier<T extends FilterableManifest> {

    /**
     * Called with a retrieved manifest
     *
     * @param input the incoming manifest
     * @return the manifest that would be parsed by the parser
     */
    @NonNull
    T onManifest(@NonNull T input);
}
