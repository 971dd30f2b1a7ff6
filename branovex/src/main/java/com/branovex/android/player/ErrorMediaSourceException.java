/*
 * IOException wrapper that lets a BranovexPlayerException pass through media3's IOException-based
 * error paths, reusing its message as cause and exposing it again through getPlayerException().
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

import com.branovex.android.player.exceptions.BranovexPlayerException;

import java.io.IOException;

public final class ErrorMediaSourceException extends IOException {
    @NonNull
    private final BranovexPlayerException playerException;

    public ErrorMediaSourceException(@NonNull final BranovexPlayerException playerException) {
        super(playerException.getMessage(), playerException);
        this.playerException = playerException;
    }

    @NonNull
    public BranovexPlayerException getPlayerException() {
        return playerException;
    }
}
