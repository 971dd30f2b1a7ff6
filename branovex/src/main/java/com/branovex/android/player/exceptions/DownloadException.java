/*
 * IOException that wraps a download failure and pulls out, where present, the renderer track type,
 * request URI, HTTP status code and response body. The two create factories do the extraction: the
 * one-argument form finds the track type and delegates to the two-argument form, which inspects
 * the throwable for HTTP details. The private constructor keeps the wrapped failure's message and
 * stack trace, and getMessage swaps in a formatted status line when one was built.
 */
package com.branovex.android.player.exceptions;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.utils.TrackTypeUtils;
import com.branovex.media3.datasource.HttpDataSource;
import com.branovex.media3.exoplayer.BaseRenderer;
import com.branovex.utils.Validate;

import java.io.IOException;

public class DownloadException extends IOException {

    private final int trackType;
    private final String customMessage;
    private final Uri uri;
    private final int statusCode;
    private final byte[] responseBody;

    @NonNull
    public static DownloadException create(@NonNull Throwable e) {
        // A renderer stream failure supplies the track type, converted to the renderer numbering;
        // any other throwable gets -1 for an unknown track.
        final BaseRenderer.RendererStreamException ex = Validate.instanceOf(e, BaseRenderer.RendererStreamException.class);
        if (ex != null) {
            return create(TrackTypeUtils.convertExoTrackTypeToRendererTrackType(ex.trackType), e);
        }
        return create(-1, e);
    }

    @NonNull
    public static DownloadException create(int trackType, @NonNull Throwable e) {
        final HttpDataSource.HttpDataSourceException httpException = Validate.instanceOf(e, HttpDataSource.HttpDataSourceException.class);
        final Uri uri = httpException != null ? httpException.dataSpec.uri : null;

        final HttpDataSource.InvalidResponseCodeException invalidResponse = Validate.instanceOf(e,
                HttpDataSource.InvalidResponseCodeException.class);
        // -1 marks a failure that was not an invalid response code, so no status is known and no
        // body is kept.
        final int responseCode = invalidResponse != null ? invalidResponse.responseCode : -1;
        byte[] responseBody = null;
        if (invalidResponse != null) {
            responseBody = invalidResponse.responseBody;
        }
        String message = null;
        // The formatted message needs both parts: status 404 with a known URI gives "Response code
        // 404 for uri " plus the URI. Otherwise it stays null and getMessage falls back to the
        // wrapped message.
        if ((uri != null) && (responseCode != -1)) {
            message = "Response code " + responseCode + " for uri " + uri;
        }
        return new DownloadException(
                trackType,
                message,
                uri,
                responseCode,
                responseBody,
                e
        );
    }

    private DownloadException(int trackType,
                              final String formattedMessage,
                              final Uri uri,
                              final int responseCode,
                              final byte[] responseBody,
                              @NonNull Throwable e) {
        super(e.getMessage(), e);
        // Copies the wrapped failure's stack trace so logs point where the download actually
        // failed rather than at this factory.
        setStackTrace(e.getStackTrace());

        this.trackType = trackType;
        this.customMessage = formattedMessage;
        this.uri = uri;
        this.statusCode = responseCode;
        this.responseBody = responseBody;
    }

    @Nullable
    public Uri getUri() {
        return uri;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Nullable
    public byte[] getResponseBody() {
        return responseBody;
    }

    public int getTrackType() {
        return trackType;
    }

    @Override
    public String getMessage() {
        if (customMessage != null) {
            return customMessage;
        }
        return super.getMessage();
    }
}
