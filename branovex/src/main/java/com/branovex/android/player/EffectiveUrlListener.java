/*
 * Callback receiving the current player config with the original and effective content URIs
 * whenever the effective one changes.
 */
package com.branovex.android.player;

import android.net.Uri;

import androidx.annotation.NonNull;

public interface EffectiveUrlListener {
    void onEffectiveUrlChanged(@NonNull PlayerConfig currentConfig, @NonNull Uri originalUri, @NonNull Uri effectiveUri);
}
