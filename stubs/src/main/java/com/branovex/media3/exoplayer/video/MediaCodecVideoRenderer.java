/* Stand-in for the media3 fork's MediaCodecVideoRenderer (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.video;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.MimeTypes;
import com.branovex.media3.exoplayer.DecoderReuseEvaluation;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecAdapter;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecInfo;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecRenderer;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecSelector;

/**
 * The video renderer: takes video formats; nothing is decoded or shown here. The codec hooks
 * (reuse, max values, media format) compute their answers from the formats.
 */
public class MediaCodecVideoRenderer extends MediaCodecRenderer {

    /** Largest size and input buffer a codec is set up for. */
    public static final class CodecMaxValues {
        public final int width;
        public final int height;
        public final int inputSize;

        public CodecMaxValues(int width, int height, int inputSize) {
            this.width = width;
            this.height = height;
            this.inputSize = inputSize;
        }
    }

    protected final Context context;
    protected final long allowedJoiningTimeMs;
    protected final int maxDroppedFramesToNotify;
    protected final VideoRendererEventListener.EventDispatcher eventDispatcher;

    public MediaCodecVideoRenderer(Context context, MediaCodecAdapter.Factory codecAdapterFactory,
            MediaCodecSelector mediaCodecSelector, long allowedJoiningTimeMs, boolean enableDecoderFallback,
            boolean enableDecoderFallbackToUnsecureDecoder, @Nullable Handler eventHandler,
            @Nullable VideoRendererEventListener eventListener, int maxDroppedFramesToNotify) {
        super(C.TRACK_TYPE_VIDEO, codecAdapterFactory, mediaCodecSelector, enableDecoderFallback);
        this.context = context;
        this.allowedJoiningTimeMs = allowedJoiningTimeMs;
        this.maxDroppedFramesToNotify = maxDroppedFramesToNotify;
        this.eventDispatcher = new VideoRendererEventListener.EventDispatcher(eventHandler, eventListener);
    }

    @Override
    public String getName() {
        return "MediaCodecVideoRenderer";
    }

    @Override
    protected boolean handlesMimeType(@Nullable String sampleMimeType) {
        return MimeTypes.isVideo(sampleMimeType);
    }

    @Override
    protected void onRendererEnabled(com.branovex.media3.exoplayer.DecoderCounters counters) {
        eventDispatcher.enabled(counters);
    }

    @Override
    protected void onInputFormatChanged(Format format) {
        eventDispatcher.inputFormatChanged(format);
    }

    @Override
    protected void onRendererDisabled(com.branovex.media3.exoplayer.DecoderCounters counters) {
        eventDispatcher.disabled(counters);
    }

    /** Whether a codec set up for the old format can take the new one. */
    protected DecoderReuseEvaluation canReuseCodec(MediaCodecInfo codecInfo, Format oldFormat, Format newFormat) {
        boolean sameMime = oldFormat.sampleMimeType != null && oldFormat.sampleMimeType.equals(newFormat.sampleMimeType);
        // Only the MIME type and, for a non-adaptive codec, an unchanged size are checked; media3
        // also refuses reuse when the new format exceeds the codec's max size or input size.
        boolean sizeOk = codecInfo.adaptive
                || (oldFormat.width == newFormat.width && oldFormat.height == newFormat.height);
        int result = sameMime && sizeOk ? DecoderReuseEvaluation.REUSE_RESULT_YES_WITHOUT_RECONFIGURATION
                : DecoderReuseEvaluation.REUSE_RESULT_NO;
        return new DecoderReuseEvaluation(codecInfo.name, oldFormat, newFormat, result, result == 0 ? 1 : 0);
    }

    protected boolean shouldUsePlaceholderSurface(MediaCodecInfo codecInfo) {
        // Only the codec's security is checked here; media3 also allows a secure codec when secure
        // placeholder surfaces are supported, and rules out tunneling.
        return !codecInfo.secure;
    }

    /** The largest width, height and input size among the stream formats. */
    protected CodecMaxValues getCodecMaxValues(MediaCodecInfo codecInfo, Format format, Format[] streamFormats) {
        // Plain maxima of the formats' own values; media3 derives the input size from the codec
        // and resolution and may raise the size for adaptive codecs.
        int maxWidth = format.width;
        int maxHeight = format.height;
        int maxInputSize = format.maxInputSize;
        for (Format streamFormat : streamFormats) {
            maxWidth = Math.max(maxWidth, streamFormat.width);
            maxHeight = Math.max(maxHeight, streamFormat.height);
            maxInputSize = Math.max(maxInputSize, streamFormat.maxInputSize);
        }
        return new CodecMaxValues(maxWidth, maxHeight, maxInputSize);
    }

    /** The MediaFormat a codec would be configured with. */
    protected MediaFormat getMediaFormat(Format format, String codecMimeType, CodecMaxValues codecMaxValues,
            float codecOperatingRate, boolean deviceNeedsNoPostProcessWorkaround, int tunnelingAudioSessionId) {
        MediaFormat mediaFormat = new MediaFormat();
        mediaFormat.setString(MediaFormat.KEY_MIME, codecMimeType);
        if (format.width != Format.NO_VALUE) {
            mediaFormat.setInteger(MediaFormat.KEY_WIDTH, format.width);
        }
        if (format.height != Format.NO_VALUE) {
            mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, format.height);
        }
        mediaFormat.setInteger(MediaFormat.KEY_MAX_WIDTH, codecMaxValues.width);
        mediaFormat.setInteger(MediaFormat.KEY_MAX_HEIGHT, codecMaxValues.height);
        if (codecMaxValues.inputSize != Format.NO_VALUE) {
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, codecMaxValues.inputSize);
        }
        if (codecOperatingRate != -1f) {
            mediaFormat.setFloat(MediaFormat.KEY_OPERATING_RATE, codecOperatingRate);
        }
        if (tunnelingAudioSessionId != C.AUDIO_SESSION_ID_UNSET) {
            mediaFormat.setFeatureEnabled(android.media.MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback, true);
            mediaFormat.setInteger(MediaFormat.KEY_AUDIO_SESSION_ID, tunnelingAudioSessionId);
        }
        return mediaFormat;
    }
}
