/* Stand-in for the media3 fork's MediaCodecInfo (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.mediacodec;

import android.media.MediaCodecInfo.CodecCapabilities;

import androidx.annotation.Nullable;

import com.branovex.media3.common.Format;

/** A decoder the device offers for a MIME type, and what it can do. */
public final class MediaCodecInfo {

    public final String name;
    public final String mimeType;
    public final String codecMimeType;
    @Nullable public final CodecCapabilities capabilities;
    public final boolean adaptive;
    public final boolean tunneling;
    public final boolean secure;
    public final boolean hardwareAccelerated;
    public final boolean softwareOnly;
    public final boolean vendor;

    private MediaCodecInfo(String name, String mimeType, String codecMimeType, @Nullable CodecCapabilities capabilities,
            boolean hardwareAccelerated, boolean softwareOnly, boolean vendor, boolean adaptive, boolean tunneling,
            boolean secure) {
        this.name = name;
        this.mimeType = mimeType;
        this.codecMimeType = codecMimeType;
        this.capabilities = capabilities;
        this.hardwareAccelerated = hardwareAccelerated;
        this.softwareOnly = softwareOnly;
        this.vendor = vendor;
        this.adaptive = adaptive;
        this.tunneling = tunneling;
        this.secure = secure;
    }

    public static MediaCodecInfo newInstance(String name, String mimeType, String codecMimeType,
            @Nullable CodecCapabilities capabilities, boolean hardwareAccelerated, boolean softwareOnly, boolean vendor,
            boolean forceDisableAdaptive, boolean forceSecure) {
        // The adaptive flag comes only from the capabilities and the force flag, with no
        // per-device workarounds, unlike media3, which also switches adaptive playback off for
        // some named decoders.
        boolean adaptive = !forceDisableAdaptive && capabilities != null
                && capabilities.isFeatureSupported(CodecCapabilities.FEATURE_AdaptivePlayback);
        boolean tunneling = capabilities != null && capabilities.isFeatureSupported(CodecCapabilities.FEATURE_TunneledPlayback);
        boolean secure = forceSecure || (capabilities != null
                && capabilities.isFeatureSupported(CodecCapabilities.FEATURE_SecurePlayback));
        return new MediaCodecInfo(name, mimeType, codecMimeType, capabilities, hardwareAccelerated, softwareOnly, vendor,
                adaptive, tunneling, secure);
    }

    /** Whether the decoder's MIME type matches the format's. */
    public boolean isFormatFunctionallySupported(Format format) {
        // Only MIME types are compared here, while media3 also checks the format's codec profile
        // and level against the decoder.
        return format.sampleMimeType == null || mimeType.equals(format.sampleMimeType)
                || codecMimeType.equals(format.sampleMimeType);
    }

    @Override
    public String toString() {
        return name;
    }
}
