/* Part of the stand-in for the media3 fork's engine (com.branovex.media3): a period with known tracks, used by this engine's sources. */
package com.branovex.media3.exoplayer.source;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.decoder.DecoderInputBuffer;
import com.branovex.media3.exoplayer.FormatHolder;
import com.branovex.media3.exoplayer.SeekParameters;
import com.branovex.media3.exoplayer.drm.DrmSession;
import com.branovex.media3.exoplayer.drm.DrmSessionManager;
import com.branovex.media3.exoplayer.trackselection.ExoTrackSelection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A period whose track groups are known when it is created (from a manifest). It prepares at once
 * (the callback is posted on the creating thread's looper), hands each selection a stream that
 * gives the selected format and no samples, and has no buffering model: a period of known length
 * counts as fully buffered, an open (live) one as buffered {@link #LIVE_BUFFER_US} ahead. Whenever
 * the player asks it to load or to re-evaluate its buffer, adaptive selections are updated (at
 * most every {@link #EVALUATION_INTERVAL_MS}).
 * Whenever the selected format of a track group changes (selection or adaptation), a downstream
 * format change is reported to the source's event listeners, as if its media started playing.
 * A stream of a protected format acquires a DRM session from the source's DrmSessionManager (as
 * the fork's sample queues do); its session error is thrown from maybeThrowError, and while the
 * session has no keys the period counts nothing as buffered (its samples count as encrypted).
 */
public class StandInMediaPeriod implements MediaPeriod {

    /** How far ahead an open period counts as buffered. */
    public static final long LIVE_BUFFER_US = 30_000_000;
    /** How often adaptive selections are asked to update while loading. */
    public static final long EVALUATION_INTERVAL_MS = 2000;

    private final TrackGroupArray trackGroups;
    @Nullable private final Object manifest;
    private final long durationUs;
    @Nullable private volatile IOException prepareError;
    private ExoTrackSelection[] selections = new ExoTrackSelection[0];
    private long lastPositionUs;
    private long lastEvaluationMs = C.TIME_UNSET;
    @Nullable private final MediaSourceEventListener.EventDispatcher eventDispatcher;
    private final java.util.IdentityHashMap<com.branovex.media3.common.TrackGroup, Format> reportedFormats =
            new java.util.IdentityHashMap<>();
    @Nullable private DrmSessionManager drmSessionManager;
    @Nullable private DrmSessionManager audioDrmSessionManager;
    private final List<FormatOnlySampleStream> streams = new ArrayList<>();

    public StandInMediaPeriod(TrackGroupArray trackGroups, @Nullable Object manifest, long durationUs) {
        this(trackGroups, manifest, durationUs, null);
    }

    public StandInMediaPeriod(TrackGroupArray trackGroups, @Nullable Object manifest, long durationUs,
            @Nullable MediaSourceEventListener.EventDispatcher eventDispatcher) {
        this.trackGroups = trackGroups;
        this.manifest = manifest;
        this.durationUs = durationUs;
        this.eventDispatcher = eventDispatcher;
    }

    private void reportFormatChanges(long positionUs) {
        if (eventDispatcher == null) {
            return;
        }
        for (ExoTrackSelection selection : selections) {
            if (selection == null) {
                continue;
            }
            Format format = selection.getSelectedFormat();
            if (reportedFormats.get(selection.getTrackGroup()) != format) {
                reportedFormats.put(selection.getTrackGroup(), format);
                eventDispatcher.downstreamFormatChanged(new MediaLoadData(C.DATA_TYPE_MEDIA,
                        selection.getTrackGroup().type, format, selection.getSelectionReason(),
                        selection.getSelectionData(), C.usToMs(positionUs), C.TIME_UNSET));
            }
        }
    }

    /**
     * Makes maybeThrowPrepareError throw (the owner could not load what the period needs); set
     * before prepare, the period then never reports being prepared.
     */
    public void setPrepareError(@Nullable IOException error) {
        this.prepareError = error;
    }

    /** The DRM session managers of protected tracks (audio ones use the audio manager if not null). */
    public void setDrmSessionManagers(@Nullable DrmSessionManager drmSessionManager,
            @Nullable DrmSessionManager audioDrmSessionManager) {
        this.drmSessionManager = drmSessionManager;
        this.audioDrmSessionManager = audioDrmSessionManager;
    }

    /** Releases the period (stops updating selections, releases DRM sessions). */
    public void release() {
        selections = new ExoTrackSelection[0];
        for (FormatOnlySampleStream stream : streams) {
            stream.releaseSession();
        }
        streams.clear();
    }

    @Override
    public void prepare(Callback callback, long positionUs) {
        lastPositionUs = positionUs;
        if (prepareError != null) {
            return; // Never prepared: the player gets the error from maybeThrowPrepareError.
        }
        Looper looper = Looper.myLooper();
        if (looper == null) {
            callback.onPrepared(this);
        } else {
            new Handler(looper).post(() -> callback.onPrepared(this));
        }
    }

    @Override
    public void maybeThrowPrepareError() throws IOException {
        IOException error = prepareError;
        if (error != null) {
            throw error;
        }
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return trackGroups;
    }

    @Override
    public long selectTracks(ExoTrackSelection[] selections, boolean[] mayRetainStreamFlags, SampleStream[] streams,
            boolean[] streamResetFlags, long positionUs) {
        for (int i = 0; i < selections.length; i++) {
            if (streams[i] != null && (selections[i] == null || !mayRetainStreamFlags[i])
                    && this.streams.remove(streams[i])) {
                ((FormatOnlySampleStream) streams[i]).releaseSession();
            }
            if (selections[i] == null) {
                streams[i] = null;
            } else if (streams[i] == null || !mayRetainStreamFlags[i]) {
                DrmSessionManager manager = selections[i].getTrackGroup().type == C.TRACK_TYPE_AUDIO
                        && audioDrmSessionManager != null ? audioDrmSessionManager : drmSessionManager;
                FormatOnlySampleStream stream = new FormatOnlySampleStream(selections[i], manager);
                this.streams.add(stream);
                streams[i] = stream;
                streamResetFlags[i] = true;
            }
        }
        this.selections = selections.clone();
        lastPositionUs = positionUs;
        reportFormatChanges(positionUs);
        return positionUs;
    }

    @Override
    public void discardBuffer(long positionUs, boolean toKeyframe) {
    }

    @Override
    public long readDiscontinuity() {
        return C.TIME_UNSET;
    }

    @Override
    public long seekToUs(long positionUs) {
        lastPositionUs = positionUs;
        return positionUs;
    }

    @Override
    public long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters) {
        return positionUs;
    }

    @Override
    public long getBufferedPositionUs() {
        for (FormatOnlySampleStream stream : streams) {
            if (stream.waitsForKeys()) {
                return lastPositionUs;
            }
        }
        return durationUs != C.TIME_UNSET ? C.TIME_END_OF_SOURCE : lastPositionUs + LIVE_BUFFER_US;
    }

    @Override
    public long getNextLoadPositionUs() {
        return getBufferedPositionUs();
    }

    @Override
    public boolean continueLoading(long positionUs) {
        maybeEvaluateSelections(positionUs);
        return false;
    }

    /** Lets adaptive selections update (every EVALUATION_INTERVAL_MS) and reports format changes. */
    private void maybeEvaluateSelections(long positionUs) {
        lastPositionUs = positionUs;
        long nowMs = SystemClock.elapsedRealtime();
        if (lastEvaluationMs == C.TIME_UNSET || nowMs - lastEvaluationMs >= EVALUATION_INTERVAL_MS) {
            lastEvaluationMs = nowMs;
            long bufferedDurationUs = durationUs != C.TIME_UNSET ? Math.max(0, durationUs - positionUs) : LIVE_BUFFER_US;
            for (ExoTrackSelection selection : selections) {
                if (selection != null && selection.length() > 1) {
                    selection.updateSelectedTrack(positionUs, bufferedDurationUs, C.TIME_UNSET,
                            Collections.emptyList(), new com.branovex.media3.exoplayer.source.chunk.MediaChunkIterator[0]);
                }
            }
            reportFormatChanges(positionUs);
        }
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public void reevaluateBuffer(long positionUs) {
        maybeEvaluateSelections(positionUs);
    }

    @Override
    public long getBackBufferedPositionUs() {
        return lastPositionUs;
    }

    @Nullable
    @Override
    public Object getManifest() {
        return manifest;
    }

    /**
     * Gives the selection's current format once (or whenever asked) and never a sample; holds the
     * DRM session of a protected format.
     */
    private static final class FormatOnlySampleStream implements SampleStream {
        private final ExoTrackSelection selection;
        @Nullable private final DrmSessionManager drmSessionManager;
        @Nullable private Format sentFormat;
        @Nullable private DrmSession drmSession;
        @Nullable private Format sessionFormat;

        FormatOnlySampleStream(ExoTrackSelection selection, @Nullable DrmSessionManager drmSessionManager) {
            this.selection = selection;
            this.drmSessionManager = drmSessionManager;
            updateSession(selection.getSelectedFormat());
        }

        /** Acquires the session of a format whose DRM data differs from the current one's. */
        private void updateSession(Format format) {
            if (drmSessionManager == null || format == null || format.drmInitData == null
                    || (sessionFormat != null && format.drmInitData.equals(sessionFormat.drmInitData))) {
                return;
            }
            DrmSession previous = drmSession;
            drmSession = drmSessionManager.acquireSession(null, format, null);
            sessionFormat = format;
            if (previous != null) {
                previous.release(null);
            }
        }

        void releaseSession() {
            if (drmSession != null) {
                drmSession.release(null);
                drmSession = null;
                sessionFormat = null;
            }
        }

        boolean waitsForKeys() {
            DrmSession session = drmSession;
            return session != null && session.getState() != DrmSession.STATE_OPENED_WITH_KEYS;
        }

        @Override
        public boolean isReady() {
            return !waitsForKeys();
        }

        @Override
        public void maybeThrowError() throws IOException {
            DrmSession session = drmSession;
            if (session != null && session.getState() == DrmSession.STATE_ERROR && session.getError() != null) {
                throw session.getError();
            }
        }

        @Override
        public int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, int readFlags) {
            Format format = selection.getSelectedFormat();
            updateSession(format);
            if ((readFlags & FLAG_REQUIRE_FORMAT) != 0 || format != sentFormat) {
                formatHolder.format = format;
                if ((readFlags & FLAG_PEEK) == 0) {
                    sentFormat = format;
                }
                return C.RESULT_FORMAT_READ;
            }
            return C.RESULT_NOTHING_READ;
        }

        @Override
        public int skipData(long positionUs) {
            return 0;
        }
    }
}
