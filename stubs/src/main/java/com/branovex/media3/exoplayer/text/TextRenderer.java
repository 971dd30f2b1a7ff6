/* Stand-in for the media3 fork's TextRenderer (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.text;

import android.os.Looper;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.MimeTypes;
import com.branovex.media3.exoplayer.BaseRenderer;
import com.branovex.media3.exoplayer.ExoPlaybackException;
import com.branovex.media3.exoplayer.RendererCapabilities;

/** The text renderer: takes the formats its decoder factory supports; no cues are produced here. */
public final class TextRenderer extends BaseRenderer {

    private final TextOutput output;
    @Nullable private final Looper outputLooper;
    private final SubtitleDecoderFactory decoderFactory;

    public TextRenderer(TextOutput output, @Nullable Looper outputLooper) {
        this(output, outputLooper, SubtitleDecoderFactory.DEFAULT);
    }

    public TextRenderer(TextOutput output, @Nullable Looper outputLooper, SubtitleDecoderFactory decoderFactory) {
        super(C.TRACK_TYPE_TEXT);
        this.output = output;
        this.outputLooper = outputLooper;
        this.decoderFactory = decoderFactory;
    }

    @Override
    public String getName() {
        return "TextRenderer";
    }

    @Override
    public int supportsFormat(Format format) {
        // The format's crypto type is not checked here, whereas media3 reports
        // FORMAT_UNSUPPORTED_DRM for encrypted text it could otherwise decode.
        if (decoderFactory.supportsFormat(format)) {
            return RendererCapabilities.create(C.FORMAT_HANDLED);
        }
        return RendererCapabilities.create(MimeTypes.isText(format.sampleMimeType)
                ? C.FORMAT_UNSUPPORTED_SUBTYPE : C.FORMAT_UNSUPPORTED_TYPE);
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isEnded() {
        // This stub never ends, whereas media3's renderer ends once its output stream has ended.
        return false;
    }
}
