/*
 * Checked exception telling why tunneled playback, although requested in the PlayerConfig, could
 * not be enabled: the platform is too old, or no video (or, unless tunneling without audio is
 * allowed, no audio) renderer supports it. Instances come only from create.
 */
package com.branovex.android.player.exceptions;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class TunnelingException extends Exception {

    /**
     * Why tunneling is not available.
     */
    public enum Reason {
        /** The platform has no tunneling API. */
        API_MISMATCH,
        /** No video codec supports tunneling. */
        NO_VIDEO_CODEC,
        /** No audio codec supports tunneling. */
        NO_AUDIO_CODEC
    }

    /**
     * The reason, or null when none of the known reasons applied.
     */
    @Nullable
    public final Reason reason;

    @NonNull
    public static TunnelingException create(@Nullable Reason reason, @NonNull String message) {
        return new TunnelingException(reason, message);
    }

    private TunnelingException(@Nullable Reason reason, @NonNull String message) {
        super(message);
        this.reason = reason;
    }

    /**
     * The message followed by the reason, for example "Tunneling is disabled: NO_VIDEO_CODEC".
     */
    @NonNull
    public String reasonString() {
        return getMessage() + ": " + (reason != null ? reason.name() : "UNKNOWN");
    }
}
