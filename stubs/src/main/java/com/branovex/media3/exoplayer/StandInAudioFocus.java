/* Part of the stand-in for the media3 fork's engine (com.branovex.media3): the audio focus of a player that is asked to handle it. */
package com.branovex.media3.exoplayer;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.branovex.media3.common.AudioAttributes;

/**
 * Holds the audio focus while the player wants to play and handles focus: a permanent or
 * transient loss pauses (a transient one resumes on gain), a loss that allows ducking lowers the
 * volume until the focus comes back. The player is told on its own looper.
 */
final class StandInAudioFocus implements AudioManager.OnAudioFocusChangeListener {

    /** The volume factor while ducked. */
    static final float DUCK_VOLUME = 0.2f;

    /** What the player does on focus changes. */
    interface Player {
        /** Pauses (false) or resumes (true) because of the focus. */
        void setPlayWhenReadyForFocus(boolean playWhenReady);

        void setVolumeFactor(float factor);

        void onFocusLost();
    }

    @Nullable private final AudioManager audioManager;
    private final Handler handler;
    private final Player player;
    private boolean handle;
    private AudioAttributes attributes = AudioAttributes.DEFAULT;
    @Nullable private AudioFocusRequest request;
    private boolean pausedTransiently;

    StandInAudioFocus(@Nullable Context context, Handler handler, Player player) {
        this.audioManager = context == null ? null
                : (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        this.handler = handler;
        this.player = player;
    }

    void setAttributes(AudioAttributes attributes, boolean handleAudioFocus) {
        if (!handleAudioFocus || !attributes.equals(this.attributes)) {
            abandon();
        }
        this.attributes = attributes;
        this.handle = handleAudioFocus;
    }

    /**
     * Requests the focus when the player is asked to play, gives it up when it is asked to pause
     * or stop (not called for the player's own pauses on a focus loss).
     */
    void update(boolean wantsToPlay) {
        if (!handle || audioManager == null) {
            return;
        }
        if (!wantsToPlay) {
            abandon();
            return;
        }
        pausedTransiently = false;
        if (request == null) {
            request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attributes.getPlatformAudioAttributes())
                    .setOnAudioFocusChangeListener(this, handler)
                    .build();
            if (audioManager.requestAudioFocus(request) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                request = null;
                player.setPlayWhenReadyForFocus(false);
            }
        }
    }

    void abandon() {
        if (request != null && audioManager != null) {
            audioManager.abandonAudioFocusRequest(request);
        }
        request = null;
        pausedTransiently = false;
        player.setVolumeFactor(1f);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (request == null) {
            return;
        }
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                player.setVolumeFactor(1f);
                if (pausedTransiently) {
                    pausedTransiently = false;
                    player.setPlayWhenReadyForFocus(true);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                player.setVolumeFactor(DUCK_VOLUME);
                player.onFocusLost();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                pausedTransiently = true;
                player.setPlayWhenReadyForFocus(false);
                player.onFocusLost();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                abandon();
                player.setPlayWhenReadyForFocus(false);
                player.onFocusLost();
                break;
            default:
                break;
        }
    }
}
