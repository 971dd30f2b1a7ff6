/* Stand-in for the media3 fork's MediaCodecAudioRenderer (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.audio;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.MimeTypes;
import com.branovex.media3.exoplayer.DecoderCounters;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecAdapter;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecRenderer;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecSelector;

/** The audio renderer: takes audio formats; nothing is decoded or played here. */
public class MediaCodecAudioRenderer extends MediaCodecRenderer {

    @Nullable private final AudioSink audioSink;
    @Nullable private final Handler eventHandler;
    @Nullable private final AudioRendererEventListener eventListener;

    public MediaCodecAudioRenderer(Context context, MediaCodecAdapter.Factory codecAdapterFactory,
            MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback, @Nullable Handler eventHandler,
            @Nullable AudioRendererEventListener eventListener, AudioSink audioSink) {
        super(C.TRACK_TYPE_AUDIO, codecAdapterFactory, mediaCodecSelector, enableDecoderFallback);
        // The sink is only kept; media3 writes the decoded audio to it.
        this.audioSink = audioSink;
        // No handler is required when a listener is given, unlike media3's event dispatcher, which
        // throws on a null handler; here the events are then dropped.
        this.eventHandler = eventListener != null ? eventHandler : null;
        this.eventListener = eventListener;
    }

    private void post(Runnable task) {
        if (eventHandler != null) {
            eventHandler.post(task);
        }
    }

    @Override
    protected void onRendererEnabled(DecoderCounters counters) {
        post(() -> eventListener.onAudioEnabled(counters));
    }

    @Override
    protected void onInputFormatChanged(Format format) {
        post(() -> eventListener.onAudioInputFormatChanged(format));
    }

    @Override
    protected void onRendererDisabled(DecoderCounters counters) {
        post(() -> eventListener.onAudioDisabled(counters));
    }

    @Override
    public String getName() {
        return "MediaCodecAudioRenderer";
    }

    @Override
    protected boolean handlesMimeType(@Nullable String sampleMimeType) {
        return MimeTypes.isAudio(sampleMimeType);
    }
}
