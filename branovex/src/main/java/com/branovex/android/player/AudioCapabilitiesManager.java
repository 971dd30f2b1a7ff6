/*
 * Keeps the audio capabilities of the device's output (the encodings and channel count it takes)
 * for the whole application, so every audio renderer is built with the same, current values. The
 * value is read once and read again whenever an HDMI audio sink is plugged or unplugged.
 */
package com.branovex.android.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.media3.exoplayer.audio.AudioCapabilities;

/**
 * Application wide audio capabilities.
 */
public final class AudioCapabilitiesManager {

    @Nullable
    private static AudioCapabilitiesManager instance;

    @NonNull
    private final Context context;
    @NonNull
    private volatile AudioCapabilities audioCapabilities;

    private AudioCapabilitiesManager(@NonNull Context context) {
        this.context = context;
        this.audioCapabilities = AudioCapabilities.getCapabilities(context);
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                audioCapabilities = AudioCapabilities.getCapabilities(AudioCapabilitiesManager.this.context);
            }
        };
        final IntentFilter filter = new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG);
        // The plug broadcast comes from the system, which also reaches receivers that are not
        // exported.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * The application's instance, made on first use with the application context.
     */
    @NonNull
    public static synchronized AudioCapabilitiesManager getInstance(@NonNull Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            instance = new AudioCapabilitiesManager(appContext != null ? appContext : context);
        }
        return instance;
    }

    /**
     * The current capabilities of the audio output.
     */
    @NonNull
    public AudioCapabilities getAudioCapabilities() {
        return audioCapabilities;
    }
}
