/* Stand-in for the media3 fork's RendererCapabilities (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer;

import com.branovex.media3.common.Format;

/**
 * What a renderer can play. Support for a format is packed in an int: the C.FORMAT_* level in the
 * low bits, then adaptive, tunneling, hardware-acceleration and decoder bits.
 */
public interface RendererCapabilities {

    /** Told when a renderer's capabilities change. */
    interface Listener {
        void onRendererCapabilitiesChanged(Renderer renderer);
    }

    int FORMAT_SUPPORT_MASK = 0b111;

    int ADAPTIVE_SUPPORT_MASK = 0b11 << 3;
    int ADAPTIVE_SEAMLESS = 0b10 << 3;
    int ADAPTIVE_NOT_SEAMLESS = 0b01 << 3;
    int ADAPTIVE_NOT_SUPPORTED = 0;

    int TUNNELING_SUPPORT_MASK = 1 << 5;
    int TUNNELING_SUPPORTED = 1 << 5;
    int TUNNELING_NOT_SUPPORTED = 0;

    int HARDWARE_ACCELERATION_SUPPORT_MASK = 1 << 6;
    int HARDWARE_ACCELERATION_SUPPORTED = 1 << 6;
    int HARDWARE_ACCELERATION_NOT_SUPPORTED = 0;

    int DECODER_SUPPORT_MASK = 0b11 << 7;
    int DECODER_SUPPORT_FALLBACK_MIMETYPE = 0b10 << 7;
    int DECODER_SUPPORT_PRIMARY = 0b01 << 7;
    int DECODER_SUPPORT_FALLBACK = 0;

    static int create(int formatSupport) {
        return create(formatSupport, ADAPTIVE_NOT_SUPPORTED, TUNNELING_NOT_SUPPORTED);
    }

    static int create(int formatSupport, int adaptiveSupport, int tunnelingSupport) {
        return create(formatSupport, adaptiveSupport, tunnelingSupport, HARDWARE_ACCELERATION_NOT_SUPPORTED,
                DECODER_SUPPORT_PRIMARY);
    }

    static int create(int formatSupport, int adaptiveSupport, int tunnelingSupport,
            int hardwareAccelerationSupport, int decoderSupport) {
        return formatSupport | adaptiveSupport | tunnelingSupport | hardwareAccelerationSupport | decoderSupport;
    }

    static int getFormatSupport(int supportFlags) {
        return supportFlags & FORMAT_SUPPORT_MASK;
    }

    static int getAdaptiveSupport(int supportFlags) {
        return supportFlags & ADAPTIVE_SUPPORT_MASK;
    }

    static int getTunnelingSupport(int supportFlags) {
        return supportFlags & TUNNELING_SUPPORT_MASK;
    }

    static int getHardwareAccelerationSupport(int supportFlags) {
        return supportFlags & HARDWARE_ACCELERATION_SUPPORT_MASK;
    }

    static int getDecoderSupport(int supportFlags) {
        return supportFlags & DECODER_SUPPORT_MASK;
    }

    String getName();

    /** One of C.TRACK_TYPE_* (or a custom type). */
    int getTrackType();

    int supportsFormat(Format format) throws ExoPlaybackException;

    int supportsMixedMimeTypeAdaptation() throws ExoPlaybackException;

    default void setListener(Listener listener) {
    }

    default void clearListener() {
    }
}
