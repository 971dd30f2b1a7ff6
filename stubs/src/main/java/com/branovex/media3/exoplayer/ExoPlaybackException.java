/* Stand-in for the media3 fork's ExoPlaybackException (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.PlaybackException;
import com.branovex.media3.exoplayer.source.MediaSource;

import java.io.IOException;

/** A playback error of the engine: from a source, a renderer, or unexpected. */
public final class ExoPlaybackException extends PlaybackException {

    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;
    public static final int TYPE_UNEXPECTED = 2;
    public static final int TYPE_REMOTE = 3;

    public final int type;
    @Nullable public final String rendererName;
    public final int rendererIndex;
    @Nullable public final Format rendererFormat;
    public final int rendererFormatSupport;
    public final boolean isRecoverable;
    @Nullable public final MediaSource.MediaPeriodId mediaPeriodId;

    private ExoPlaybackException(int type, @Nullable Throwable cause, @Nullable String message, int errorCode,
            @Nullable String rendererName, int rendererIndex, @Nullable Format rendererFormat,
            int rendererFormatSupport, boolean isRecoverable, @Nullable MediaSource.MediaPeriodId mediaPeriodId) {
        super(buildMessage(type, message, rendererName, rendererIndex, rendererFormat, cause), cause, errorCode);
        this.type = type;
        this.rendererName = rendererName;
        this.rendererIndex = rendererIndex;
        this.rendererFormat = rendererFormat;
        this.rendererFormatSupport = rendererFormatSupport;
        this.isRecoverable = isRecoverable;
        this.mediaPeriodId = mediaPeriodId;
    }

    private static String buildMessage(int type, @Nullable String message, @Nullable String rendererName,
            int rendererIndex, @Nullable Format format, @Nullable Throwable cause) {
        String base;
        switch (type) {
            case TYPE_SOURCE:
                base = "Source error";
                break;
            case TYPE_RENDERER:
                // Unlike media3, the renderer message has no format_supported part.
                base = rendererName + " error, index=" + rendererIndex + ", format=" + format;
                break;
            case TYPE_REMOTE:
                base = "Remote error";
                break;
            default:
                base = "Unexpected runtime error";
        }
        // media3 appends only a non-empty custom message and never the cause's message, so
        // messages built here can be longer than media3's.
        if (message != null) {
            base += ": " + message;
        } else if (cause != null && cause.getMessage() != null) {
            base += ": " + cause.getMessage();
        }
        return base;
    }

    public static ExoPlaybackException createForSource(IOException cause, int errorCode) {
        return new ExoPlaybackException(TYPE_SOURCE, cause, null, errorCode, null, C.INDEX_UNSET, null,
                C.FORMAT_HANDLED, false, null);
    }

    public static ExoPlaybackException createForRenderer(Throwable cause, String rendererName, int rendererIndex,
            @Nullable Format rendererFormat, int rendererFormatSupport, boolean isRecoverable, int errorCode) {
        return new ExoPlaybackException(TYPE_RENDERER, cause, null, errorCode, rendererName, rendererIndex,
                rendererFormat, rendererFormat == null ? C.FORMAT_HANDLED : rendererFormatSupport, isRecoverable, null);
    }

    public static ExoPlaybackException createForUnexpected(RuntimeException cause) {
        return createForUnexpected(cause, ERROR_CODE_UNSPECIFIED);
    }

    public static ExoPlaybackException createForUnexpected(RuntimeException cause, int errorCode) {
        return new ExoPlaybackException(TYPE_UNEXPECTED, cause, null, errorCode, null, C.INDEX_UNSET, null,
                C.FORMAT_HANDLED, false, null);
    }

    public static ExoPlaybackException createForRemote(String message) {
        return new ExoPlaybackException(TYPE_REMOTE, null, message, ERROR_CODE_REMOTE_ERROR, null, C.INDEX_UNSET,
                null, C.FORMAT_HANDLED, false, null);
    }

    /** The source error; only for TYPE_SOURCE. */
    public IOException getSourceException() {
        if (type != TYPE_SOURCE) {
            throw new IllegalStateException();
        }
        return (IOException) getCause();
    }

    /** The renderer error; only for TYPE_RENDERER. */
    public Exception getRendererException() {
        if (type != TYPE_RENDERER) {
            throw new IllegalStateException();
        }
        return (Exception) getCause();
    }

    /** The unexpected error; only for TYPE_UNEXPECTED. */
    public RuntimeException getUnexpectedException() {
        if (type != TYPE_UNEXPECTED) {
            throw new IllegalStateException();
        }
        return (RuntimeException) getCause();
    }
}
