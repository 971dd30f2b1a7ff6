/* Stand-in for the media3 fork's ParserException (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.common;

import androidx.annotation.Nullable;

import java.io.IOException;

/** Thrown when media, a container or a manifest can't be parsed. */
public class ParserException extends IOException {

    /** Whether the input is known to be malformed (rather than just unsupported). */
    public final boolean contentIsMalformed;
    /** C.DATA_TYPE_* of what was being parsed. */
    public final int dataType;

    protected ParserException(@Nullable String message, @Nullable Throwable cause,
            boolean contentIsMalformed, int dataType) {
        super(message, cause);
        this.contentIsMalformed = contentIsMalformed;
        this.dataType = dataType;
    }

    public static ParserException createForMalformedDataOfUnknownType(@Nullable String message,
            @Nullable Throwable cause) {
        return new ParserException(message, cause, true, C.DATA_TYPE_UNKNOWN);
    }

    public static ParserException createForMalformedContainer(@Nullable String message,
            @Nullable Throwable cause) {
        return new ParserException(message, cause, true, C.DATA_TYPE_MEDIA);
    }

    public static ParserException createForMalformedManifest(@Nullable String message,
            @Nullable Throwable cause) {
        return new ParserException(message, cause, true, C.DATA_TYPE_MANIFEST);
    }

    public static ParserException createForManifestWithUnsupportedFeature(@Nullable String message,
            @Nullable Throwable cause) {
        return new ParserException(message, cause, false, C.DATA_TYPE_MANIFEST);
    }

    public static ParserException createForUnsupportedContainerFeature(@Nullable String message) {
        return new ParserException(message, null, false, C.DATA_TYPE_MEDIA);
    }
}
