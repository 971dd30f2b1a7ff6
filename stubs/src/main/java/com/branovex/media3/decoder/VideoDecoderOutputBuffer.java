/* Stand-in for the media3 fork's VideoDecoderOutputBuffer (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.decoder;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;

import java.nio.ByteBuffer;

/** Output buffer holding one decoded video frame. */
public class VideoDecoderOutputBuffer extends DecoderOutputBuffer {

    public static final int COLORSPACE_UNKNOWN = 0;

    /** C.VIDEO_OUTPUT_MODE_* style mode of the frame (none, YUV or surface). */
    public int mode;
    @Nullable public ByteBuffer data;
    public int width;
    public int height;
    public int colorspace;
    @Nullable public Format format;

    private final Owner<VideoDecoderOutputBuffer> owner;

    public VideoDecoderOutputBuffer(Owner<VideoDecoderOutputBuffer> owner) {
        this.owner = owner;
        this.mode = C.INDEX_UNSET;
    }

    /** Sets the time, mode and format of the frame. */
    public void init(long timeUs, int mode, @Nullable Format format) {
        this.timeUs = timeUs;
        this.mode = mode;
        this.format = format;
    }

    @Override
    public void release() {
        owner.releaseOutputBuffer(this);
    }
}
