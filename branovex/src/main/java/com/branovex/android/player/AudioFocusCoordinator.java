/*
 * Decides how the player handles audio focus. It stores either a legacy AudioFocusCallback or an
 * AudioFocusLossListener, and setting one always clears the other. It also keeps two runtime
 * flags. In apply it turns the SDK audio attributes from PlayerConfig into media3 attributes and
 * tells ExoPlayer whether to manage focus. The callback setters push the callback to the player at
 * once through applyCallback, while setRuntimeDisabled and setActive only record their flag, so
 * apply must run again before a flag change reaches the player. All fields are volatile, so other
 * threads read the latest value.
 */
package com.branovex.android.player;

import android.annotation.SuppressLint;

import androidx.annotation.Nullable;

import com.branovex.android.SdkConsts;
import com.branovex.android.player.audiofocus.AudioFocusLossListener;
import com.branovex.android.player.audiofocus.AudioFocusMode;
import com.branovex.logutils.Log;
import com.branovex.media3.common.C;
import com.branovex.media3.exoplayer.AudioFocusCallback;
import com.branovex.media3.exoplayer.ExoPlayer;

final class AudioFocusCoordinator {
    private static final String TAG = "AudioFocusCoordinator";

    @Nullable
    private volatile AudioFocusCallback legacyCallback;

    @Nullable
    private volatile AudioFocusLossListener lossListener;

    /**
     * runtimeDisabled starts false and active starts true, so a fresh coordinator blocks nothing.
     * apply needs runtimeDisabled false and active true, along with MANAGED mode and a supported
     * usage, before ExoPlayer is told to handle focus.
     */
    private volatile boolean runtimeDisabled;

    private volatile boolean active = true;

    /**
     * apply uses this to refuse managed focus for any other usage value, while still passing that
     * usage's attributes to the player.
     */
    static boolean supportsManagedUsage(int usage) {
        return usage == C.USAGE_MEDIA
                || usage == C.USAGE_GAME
                || usage == C.USAGE_UNKNOWN;
    }

    @Nullable
    AudioFocusCallback getLegacyCallback() {
        return legacyCallback;
    }

    @Nullable
    AudioFocusLossListener getLossListener() {
        return lossListener;
    }

    /**
     * Returns true only when the flag actually changed, so callers can skip a reapply; no player
     * call is made here.
     */
    boolean setRuntimeDisabled(boolean disabled) {
        if (runtimeDisabled == disabled) {
            return false;
        }

        runtimeDisabled = disabled;
        return true;
    }

    boolean setActive(boolean active) {
        if (this.active == active) {
            return false;
        }

        this.active = active;
        return true;
    }

    /**
     * The loss listener is cleared first so only one callback kind is ever held. A null player
     * just stores the callback until a later apply installs it.
     */
    void setLegacyCallback(@Nullable ExoPlayer player, @Nullable AudioFocusCallback legacyCallback) {
        this.lossListener = null;
        this.legacyCallback = legacyCallback;
        applyCallback(player);
    }

    /**
     * Mirror of setLegacyCallback: the legacy callback is dropped so the listener alone is used
     * from now on.
     */
    void setLossListener(@Nullable ExoPlayer player, @Nullable AudioFocusLossListener lossListener) {
        this.legacyCallback = null;
        this.lossListener = lossListener;
        applyCallback(player);
    }

    @SuppressLint("WrongConstant")
    void apply(@Nullable ExoPlayer player, @Nullable PlayerConfig playerConfig) {
        if (player == null || playerConfig == null) {
            return;
        }

        AudioAttributes sdkAttributes = playerConfig.audioAttributes;
        // Attributes equal to the SDK's focus-disabled constant act as a marker: their values are
        // not copied into media3 attributes, and focus is never managed.
        boolean legacyFocusDisabled = SdkConsts.AUDIO_ATTRIBUTES_FOCUS_DISABLED.equals(sdkAttributes);

        // Media3 defaults are used when no SDK attributes are set or when the marker is used.
        com.branovex.media3.common.AudioAttributes exoAttributes = com.branovex.media3.common.AudioAttributes.DEFAULT;
        if (sdkAttributes != null && !legacyFocusDisabled) {
            exoAttributes = new com.branovex.media3.common.AudioAttributes.Builder()
                    .setFlags(sdkAttributes.getFlags())
                    .setContentType(sdkAttributes.getContentType())
                    .setUsage(sdkAttributes.getUsage())
                    .build();
        }

        boolean managedRequested = playerConfig.audioFocusMode == AudioFocusMode.MANAGED
                && sdkAttributes != null
                && !legacyFocusDisabled;
        boolean usageSupported = sdkAttributes != null && supportsManagedUsage(sdkAttributes.getUsage());

        // This only warns; the attributes are still applied below, with focus handling switched
        // off.
        if (managedRequested && !usageSupported) {
            Log.w(TAG, "Audio focus will not be managed for audio usage " + sdkAttributes.getUsage()
                    + ". Only USAGE_MEDIA, USAGE_GAME and USAGE_UNKNOWN are supported. Use AudioFocusMode.DISABLED to apply these audio attributes without requesting focus.");
        }

        // Example: MANAGED mode with media usage, runtimeDisabled false and active true gives
        // true. Flipping any one of these makes ExoPlayer get the same attributes without handling
        // focus.
        boolean handleAudioFocus = managedRequested && usageSupported && !runtimeDisabled && active;
        // The current callback is installed again on every apply, so a player passed here for the
        // first time still receives it.
        applyCallback(player);
        player.setAudioAttributes(exoAttributes, handleAudioFocus);
    }

    private void applyCallback(@Nullable ExoPlayer player) {
        if (player != null) {
            player.setAudioFocusCallback(createExoCallback());
        }
    }

    @Nullable
    private AudioFocusCallback createExoCallback() {
        AudioFocusLossListener listener = lossListener;
        if (listener != null) {
            // The listener takes priority over legacyCallback and is adapted to the
            // AudioFocusCallback form that the player accepts.
            return listener::onAudioFocusLost;
        }
        return legacyCallback;
    }
}
