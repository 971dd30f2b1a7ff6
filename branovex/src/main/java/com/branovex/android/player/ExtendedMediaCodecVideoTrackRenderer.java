/*
 * Extends the media codec video renderer with switches read from PlayerSDK flags. When a codec
 * reuse is checked, it can force the codec's adaptive setting and, on some devices, refuse reuse
 * if the new stream needs more reference frames than seen so far. It also picks placeholder
 * surface use from a mode flag. It can report the max input size as unknown and can ask the codec
 * to output blank buffers on shutdown. The reference frame count is read from the SPS in the
 * format's initialization data and kept as a running maximum across format changes.
 */
package com.branovex.android.player;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.logutils.Log;
import com.branovex.media3.common.Format;
import com.branovex.media3.container.NalUnitUtil;
import com.branovex.media3.exoplayer.DecoderReuseEvaluation;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecAdapter;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecSelector;
import com.branovex.media3.exoplayer.video.MediaCodecVideoRenderer;
import com.branovex.media3.exoplayer.video.VideoRendererEventListener;

public class ExtendedMediaCodecVideoTrackRenderer extends MediaCodecVideoRenderer {
    private static final String TAG = "VideoTrackRenderer";
    /**
     * Largest reference frame count seen so far; -1 means not yet read. It only grows, so a drop
     * in later formats is never recorded.
     */
    private int maxReferenceFrames = -1;

    private final boolean pushBlackScreen;
    /**
     * Fixed once in the constructor from the build properties; it does not change for the life of
     * the renderer.
     */
    private boolean codecNeedsRefFrameWorkaround;

    public ExtendedMediaCodecVideoTrackRenderer(Context context,
                                                            MediaCodecAdapter.Factory codecAdapterFactory,
                                                            MediaCodecSelector mediaCodecSelector,
                                                            long allowedJoiningTimeMs,
                                                            Handler eventHandler,
                                                            VideoRendererEventListener eventListener,
                                                            int maxDroppedFrameCountToNotify,
                                                            boolean pushBlackScreen,
                                                            boolean enableDecoderFallback,
        boolean enableDecoderFallbackToUnsecureDecoder) {
        super(context, codecAdapterFactory, mediaCodecSelector, allowedJoiningTimeMs, enableDecoderFallback, enableDecoderFallbackToUnsecureDecoder, eventHandler, eventListener, maxDroppedFrameCountToNotify);
        this.pushBlackScreen = pushBlackScreen;
        this.codecNeedsRefFrameWorkaround = codecNeedsRefFrameWorkaround();
    }

    /**
     * True for two device identifiers, compared ignoring case, and for two hardware names,
     * compared after lower-casing.
     */
    private boolean codecNeedsRefFrameWorkaround() {
        boolean huawei_p7 = Build.DEVICE.equalsIgnoreCase("hwp7");
        boolean huawei_p8Lite = Build.DEVICE.equalsIgnoreCase("hwALE-H");
        boolean qualcommCpu = Build.HARDWARE.toLowerCase().equals("qcom") ||
                Build.HARDWARE.toLowerCase().equals("qualcomm");
        return huawei_p7 || huawei_p8Lite || qualcommCpu;
    }

    @NonNull
    @Override
    protected DecoderReuseEvaluation canReuseCodec(@NonNull com.branovex.media3.exoplayer.mediacodec.MediaCodecInfo codecInfo,
            @NonNull Format oldFormat, @NonNull Format newFormat) {
        // Starts true, so any FAST_BITRATE_SWITCHING value other than 1 or 2 leaves it true.
        boolean codecIsAdaptive = true;
        switch (PlayerSDK.FAST_BITRATE_SWITCHING) {
            case 1:
                Log.i(TAG, "Force enabled fast bitrate switching");
                codecIsAdaptive = true;
                break;
            case 2:
                Log.i(TAG, "Force disabled fast bitrate switching");
                codecIsAdaptive = false;
                break;
        }

        // Rebuild the codec info so that it reflects the forced adaptive setting
        if (codecIsAdaptive != codecInfo.adaptive) {
            // The rebuilt info copies every field of the old one except the value after vendor,
            // which is set to the negated adaptive flag.
            codecInfo = com.branovex.media3.exoplayer.mediacodec.MediaCodecInfo.newInstance(codecInfo.name, codecInfo.mimeType,
                    codecInfo.codecMimeType, codecInfo.capabilities,
                    codecInfo.hardwareAccelerated, codecInfo.softwareOnly, codecInfo.vendor,
                    !codecIsAdaptive, codecInfo.secure);
        }
        if (PlayerSDK.ENABLE_MAX_REF_FRAME_WORKAROUND && this.codecNeedsRefFrameWorkaround) {
            // On the first check, the old format's count becomes the stored maximum; it stays -1
            // if the old format has no SPS.
            if (maxReferenceFrames < 0) {
                maxReferenceFrames = getMaxReferenceFrames(oldFormat);
            }
            if (newFormat != null && oldFormat != null) {
                int newMaxReferenceFrames = getMaxReferenceFrames(newFormat);
                // A new format without an SPS (-1) neither changes the maximum nor blocks reuse.
                if (newMaxReferenceFrames >= 0) {
                    // Only a strict increase refuses reuse: with a stored 4, a new count of 5
                    // stores 5 and refuses, while 4 or 3 keeps 4 and falls through to the parent's
                    // check.
                    boolean reset = newMaxReferenceFrames > maxReferenceFrames;
                    maxReferenceFrames = Math.max(maxReferenceFrames, newMaxReferenceFrames);
                    if (reset) {
                        Log.i(TAG, "Do not keep codec, reason: number of reference frames increased to " + maxReferenceFrames);
                        return new DecoderReuseEvaluation(codecInfo.name, oldFormat, newFormat, DecoderReuseEvaluation.REUSE_RESULT_NO, DecoderReuseEvaluation.DISCARD_REASON_WORKAROUND);
                    }
                }
            }
        }
        return super.canReuseCodec(codecInfo, oldFormat, newFormat);
    }

    @Override
    protected boolean shouldUsePlaceholderSurface(@NonNull com.branovex.media3.exoplayer.mediacodec.MediaCodecInfo codecInfo) {
        // Mode 0 leaves the decision to the parent, mode 2 turns placeholder surfaces off, and any
        // other value turns them on.
        if (PlayerSDK.DUMMY_SURFACE_MODE == 0) {
            return super.shouldUsePlaceholderSurface(codecInfo);
        }
        return PlayerSDK.DUMMY_SURFACE_MODE != 2;
    }

    @NonNull
    @Override
    protected MediaCodecVideoRenderer.CodecMaxValues getCodecMaxValues(@NonNull com.branovex.media3.exoplayer.mediacodec.MediaCodecInfo codecInfo,
                                                                       @NonNull Format format,
                                                                       @NonNull Format[] streamFormats){
        CodecMaxValues codecMaxValues = super.getCodecMaxValues(codecInfo, format, streamFormats);
        if (PlayerSDK.FORCE_VIDEO_CODEC_MAX_INPUT_SIZE_UNKNOWN) {
            // Report the max input size as unknown
            return new CodecMaxValues(codecMaxValues.width, codecMaxValues.height, Format.NO_VALUE);
        }
        return codecMaxValues;
    }


    @NonNull
    @Override
    protected MediaFormat getMediaFormat(@NonNull Format format, @NonNull String codecMimeType,
            @NonNull CodecMaxValues codecMaxValues, float codecOperatingRate,
            boolean deviceNeedsNoPostProcessWorkaround, int tunnelingAudioSessionId) {
        MediaFormat mediaFormat = super.getMediaFormat(format, codecMimeType, codecMaxValues, codecOperatingRate, deviceNeedsNoPostProcessWorkaround, tunnelingAudioSessionId);
        // The key is only set when pushBlackScreen was passed to the constructor and on API level
        // 19 or later.
        if (pushBlackScreen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            mediaFormat.setInteger("push-blank-buffers-on-shutdown", 1);
        Log.i(TAG, "Media Format use to configure codec: " + mediaFormat.toString());
        return mediaFormat;
    }

    /**
     * Scans each initialization buffer in turn for NAL units and returns the reference frame count
     * of the first SPS found; returns -1 for null or empty data or when no buffer holds an SPS.
     */
    private int getMaxReferenceFrames(@Nullable Format format) {
        if (format != null && format.initializationData != null && format.initializationData.size() != 0) {
            for (byte[] init : format.initializationData) {
                int offset = 0;
                int limit = init.length;

                int nextNal;
                // Reused across findNalUnit calls within one buffer, which carry prefix state
                // between calls.
                boolean[] prefixFlags = new boolean[3];

                do {
                    nextNal = NalUnitUtil.findNalUnit(init, offset, limit, prefixFlags);
                    // findNalUnit returns limit when no further unit exists; breaking here moves
                    // on to the next buffer.
                    if (nextNal == limit) {
                        break;
                    }

                    int nalValue = NalUnitUtil.getNalUnitType(init, nextNal);
                    if (nalValue == NalUnitUtil.NAL_UNIT_TYPE_SPS) {
                        // Parsing starts three bytes past the returned position, which skips the
                        // three-byte start code prefix.
                        NalUnitUtil.SpsData parsed = NalUnitUtil.parseSpsNalUnit(init, nextNal + 3, limit);
                        return parsed.maxNumRefFrames;
                    }

                    // Continues the search after the current prefix, so the same unit is not found
                    // again.
                    offset = nextNal + 3;
                } while (true);
            }
        }

        return -1;
    }
}
