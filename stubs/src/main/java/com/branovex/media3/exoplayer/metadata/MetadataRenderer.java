/* Stand-in for the media3 fork's MetadataRenderer (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.metadata;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.Metadata;
import com.branovex.media3.decoder.DecoderInputBuffer;
import com.branovex.media3.exoplayer.BaseRenderer;
import com.branovex.media3.exoplayer.ExoPlaybackException;
import com.branovex.media3.exoplayer.RendererCapabilities;
import com.branovex.media3.extractor.metadata.emsg.EventMessage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The metadata renderer: takes the formats its decoder factory supports. The only samples it gets
 * are the events of a DASH period's EventStreams (as the stand-in DASH period writes them); each
 * is output as an EventMessage in a Metadata object once the position reaches its time (at once
 * when outputting metadata early), on the output looper if there is one. Nothing is decoded from
 * media samples.
 */
public final class MetadataRenderer extends BaseRenderer {

    private final MetadataOutput output;
    @Nullable private final Looper outputLooper;
    private final MetadataDecoderFactory decoderFactory;
    private final boolean outputMetadataEarly;
    private final long endOfStreamThresholdUs;
    private final DecoderInputBuffer buffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL);
    /** The event read and not yet output. */
    @Nullable private Metadata pendingMetadata;

    public MetadataRenderer(MetadataOutput output, @Nullable Looper outputLooper, MetadataDecoderFactory decoderFactory,
            boolean outputMetadataEarly, long endOfStreamThresholdUs) {
        super(C.TRACK_TYPE_METADATA);
        this.output = output;
        this.outputLooper = outputLooper;
        this.decoderFactory = decoderFactory;
        this.outputMetadataEarly = outputMetadataEarly;
        this.endOfStreamThresholdUs = endOfStreamThresholdUs;
    }

    @Override
    public String getName() {
        return "MetadataRenderer";
    }

    @Override
    public int supportsFormat(Format format) {
        return RendererCapabilities.create(decoderFactory.supportsFormat(format)
                ? (format.drmInitData == null ? C.FORMAT_HANDLED : C.FORMAT_UNSUPPORTED_DRM)
                : C.FORMAT_UNSUPPORTED_TYPE);
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        while (true) {
            if (pendingMetadata == null) {
                buffer.clear();
                int result = readSource(getFormatHolder(), buffer, 0);
                if (result == C.RESULT_FORMAT_READ) {
                    continue;
                }
                if (result != C.RESULT_BUFFER_READ) {
                    return;
                }
                buffer.flip();
                byte[] bytes = new byte[buffer.data.remaining()];
                buffer.data.get(bytes);
                try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
                    String schemeIdUri = in.readUTF();
                    String value = in.readUTF();
                    long durationMs = in.readLong();
                    long id = in.readLong();
                    byte[] messageData = new byte[in.available()];
                    in.readFully(messageData);
                    pendingMetadata = new Metadata(buffer.timeUs,
                            new EventMessage(schemeIdUri, value, durationMs, id, messageData));
                } catch (IOException e) {
                    throw createRendererException(e, null);
                }
            }
            if (!outputMetadataEarly && pendingMetadata.presentationTimeUs > positionUs) {
                return;
            }
            Metadata metadata = pendingMetadata;
            pendingMetadata = null;
            if (outputLooper != null) {
                new Handler(outputLooper).post(() -> output.onMetadata(metadata));
            } else {
                output.onMetadata(metadata);
            }
        }
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) {
        pendingMetadata = null;
    }

    @Override
    protected void onDisabled() {
        pendingMetadata = null;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isEnded() {
        return false;
    }
}
