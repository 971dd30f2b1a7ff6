/* Stand-in for the media3 fork's MediaSource (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.source;

import android.os.Handler;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.MediaItem;
import com.branovex.media3.common.Timeline;
import com.branovex.media3.datasource.TransferListener;
import com.branovex.media3.exoplayer.DefaultPositionProvider;
import com.branovex.media3.exoplayer.analytics.PlayerId;
import com.branovex.media3.exoplayer.drm.DrmSessionManagerProvider;
import com.branovex.media3.exoplayer.upstream.Allocator;
import com.branovex.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.io.IOException;

/**
 * Provides the media to play: it publishes a {@link Timeline} to its callers once it knows the
 * structure of the media, and creates one {@link MediaPeriod} per period the player plays.
 * Callers use it from one thread, the one that called {@link #prepareSource}.
 */
public interface MediaSource {

    /** Told about every timeline the source publishes. */
    interface MediaSourceCaller {
        void onSourceInfoRefreshed(MediaSource source, Timeline timeline);
    }

    /** Builds sources for media items. */
    interface Factory {
        Factory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider);

        default Factory setAudioDrmSessionManagerProvider(@Nullable DrmSessionManagerProvider drmSessionManagerProvider) {
            return this;
        }

        Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy);

        default Factory setInitialPositionProvider(@Nullable DefaultPositionProvider defaultPositionProvider) {
            return this;
        }

        /** The C.CONTENT_TYPE_* values this factory handles. */
        int[] getSupportedTypes();

        MediaSource createMediaSource(MediaItem mediaItem);
    }

    /** Fork addition: decides what to load instead when a manifest load fails. */
    interface SourceErrorListener {

        enum SwitchType {
            /** Switch to the other manifest and go on. */
            Auto,
            /** Give up and let the application restart with the other manifest. */
            Restart
        }

        /** Where to continue after a failed manifest load. */
        final class SourceData {
            public final SwitchType switchType;
            public final String manifestUrl;

            public SourceData(String manifestUrl) {
                this(SwitchType.Auto, manifestUrl);
            }

            public SourceData(SwitchType switchType, String manifestUrl) {
                this.switchType = switchType;
                this.manifestUrl = manifestUrl;
            }
        }

        /**
         * Called with the manifest URL that failed, the error and the attempt count; returns where
         * to continue, or null to keep the error.
         */
        @Nullable
        SourceData onSourceError(String manifestUrl, Exception error, int attempt);
    }

    /** Identifies a period of a source's timeline (and, for ads, the ad in it). */
    final class MediaPeriodId extends com.branovex.media3.common.MediaPeriodId {

        public MediaPeriodId(Object periodUid) {
            super(periodUid);
        }

        public MediaPeriodId(Object periodUid, long windowSequenceNumber) {
            super(periodUid, windowSequenceNumber);
        }

        public MediaPeriodId(Object periodUid, int adGroupIndex, int adIndexInAdGroup, long windowSequenceNumber) {
            super(periodUid, adGroupIndex, adIndexInAdGroup, windowSequenceNumber);
        }

        public MediaPeriodId(com.branovex.media3.common.MediaPeriodId other) {
            super(other);
        }

        @Override
        public MediaPeriodId copyWithPeriodUid(Object newPeriodUid) {
            return periodUid.equals(newPeriodUid) ? this
                    : new MediaPeriodId(newPeriodUid, adGroupIndex, adIndexInAdGroup, windowSequenceNumber);
        }
    }

    void addEventListener(Handler handler, MediaSourceEventListener eventListener);

    void removeEventListener(MediaSourceEventListener eventListener);

    MediaItem getMediaItem();

    /** A timeline known before preparation (for placeholders), or null. */
    @Nullable
    default Timeline getInitialTimeline() {
        return null;
    }

    default boolean isSingleWindow() {
        return true;
    }

    /**
     * Starts the source for a caller; the caller gets the current timeline at once if there is
     * one, and every later one.
     */
    void prepareSource(MediaSourceCaller caller, @Nullable TransferListener mediaTransferListener, PlayerId playerId);

    default void prepareSource(MediaSourceCaller caller, @Nullable TransferListener mediaTransferListener) {
        prepareSource(caller, mediaTransferListener, PlayerId.UNSET);
    }

    void maybeThrowSourceInfoRefreshError() throws IOException;

    void enable(MediaSourceCaller caller);

    MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs);

    void releasePeriod(MediaPeriod mediaPeriod);

    void disable(MediaSourceCaller caller);

    void releaseSource(MediaSourceCaller caller);

    /** Fork addition: the live edge of the current window in ms, or C.TIME_UNSET. */
    default long getLiveEdge(boolean includeSafetyOffset) {
        return C.TIME_UNSET;
    }

    /** Fork addition: the live seek offset was applied. */
    default void setLiveSeekOffsetResolved() {
    }

    default boolean getLiveSeekOffsetResolved() {
        return true;
    }

    /** Fork addition: the offset to add to a live seek position, or C.TIME_UNSET. */
    default long getLiveSeekOffsetUs(long playerPositionUs, int periodIndex) {
        return C.TIME_UNSET;
    }
}
