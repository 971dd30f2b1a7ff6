/* Part of the stand-in for the media3 fork's engine (com.branovex.media3): the period of this engine's DASH source. */
package com.branovex.media3.exoplayer.dash;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.decoder.DecoderInputBuffer;
import com.branovex.media3.exoplayer.FormatHolder;
import com.branovex.media3.exoplayer.dash.manifest.DashManifest;
import com.branovex.media3.exoplayer.dash.manifest.EventStream;
import com.branovex.media3.exoplayer.source.LoadEventInfo;
import com.branovex.media3.exoplayer.source.MediaLoadData;
import com.branovex.media3.exoplayer.source.MediaSourceEventListener;
import com.branovex.media3.exoplayer.source.SampleStream;
import com.branovex.media3.exoplayer.source.StandInMediaPeriod;
import com.branovex.media3.exoplayer.source.TrackGroupArray;
import com.branovex.media3.exoplayer.source.chunk.Chunk;
import com.branovex.media3.exoplayer.source.chunk.ChunkHolder;
import com.branovex.media3.exoplayer.source.chunk.MediaChunk;
import com.branovex.media3.exoplayer.trackselection.ExoTrackSelection;
import com.branovex.media3.exoplayer.upstream.Loader;
import com.branovex.media3.exoplayer.upstream.LoaderErrorThrower;
import com.branovex.media3.exoplayer.upstream.RetryCounter;
import com.branovex.media3.extractor.metadata.emsg.EventMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A {@link StandInMediaPeriod} that also loads the segments of its selected tracks: each track
 * through its own DefaultDashChunkSource, one segment at a time, on a loading thread, up to
 * {@link #LOAD_AHEAD_US} ahead of the playback position. Each load is reported to the source's
 * event listeners (started, then completed or error). A failed segment is tried again as the
 * segments retry counter says; once its attempts are used up, that track loads no more. What is
 * loaded is read and dropped, so the buffering model stays the one of StandInMediaPeriod (a failing
 * segment does not stop playback). A selected EventStream group (after the adaptation sets) is
 * not loaded: its stream gives the events of the period's EventStream, each as a sample at its
 * presentation time (see {@link EventSampleStream}).
 */
final class DashMediaPeriod extends StandInMediaPeriod {

    /** How far ahead of the playback position segments are loaded. */
    static final long LOAD_AHEAD_US = 10_000_000;

    /** The loading state of one selected track; only touched on the period's thread. */
    private final class TrackLoader {
        final ExoTrackSelection selection;
        final DefaultDashChunkSource chunkSource;
        final RetryCounter retries = segmentsRetryCounter.copy();
        @Nullable MediaChunk previous;
        @Nullable Chunk loading;
        boolean ended;
        long retryAtMs;

        TrackLoader(ExoTrackSelection selection) {
            this.selection = selection;
            this.chunkSource = chunkSourceFactory.createDashChunkSource(new LoaderErrorThrower.Dummy(), manifest,
                    periodIndex, new int[] {getTrackGroups().indexOf(selection.getTrackGroup())}, selection,
                    selection.getTrackGroup().type, 0, false, false);
        }

        void reset() {
            if (loading != null) {
                loading.cancelLoad();
                loading = null;
            }
            previous = null;
            ended = false;
            retryAtMs = 0;
            retries.reset();
        }
    }

    private final DashManifest manifest;
    private final int periodIndex;
    private final DefaultDashChunkSource.Factory chunkSourceFactory;
    private final RetryCounter segmentsRetryCounter;
    private final MediaSourceEventListener.EventDispatcher eventDispatcher;
    private final Handler handler;
    /**
     * Segments of all tracks load one at a time on this one thread, whereas in media3 each track's
     * ChunkSampleStream has a Loader of its own.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "StandInSegmentLoader");
        thread.setDaemon(true);
        return thread;
    });
    private List<TrackLoader> trackLoaders = new ArrayList<>();
    private List<EventSampleStream> eventSampleStreams = new ArrayList<>();

    DashMediaPeriod(TrackGroupArray trackGroups, DashManifest manifest, int periodIndex,
            MediaSourceEventListener.EventDispatcher eventDispatcher,
            DefaultDashChunkSource.Factory chunkSourceFactory, RetryCounter segmentsRetryCounter) {
        super(trackGroups, manifest, manifest.getPeriodDurationUs(periodIndex), eventDispatcher);
        this.manifest = manifest;
        this.periodIndex = periodIndex;
        this.chunkSourceFactory = chunkSourceFactory;
        this.segmentsRetryCounter = segmentsRetryCounter;
        this.eventDispatcher = eventDispatcher;
        Looper looper = Looper.myLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public long selectTracks(ExoTrackSelection[] selections, boolean[] mayRetainStreamFlags, SampleStream[] streams,
            boolean[] streamResetFlags, long positionUs) {
        // The groups after the adaptation sets are EventStreams: each selected one gets a new stream.
        int setCount = manifest.getPeriod(periodIndex).adaptationSets.size();
        ExoTrackSelection[] mediaSelections = selections.clone();
        for (int i = 0; i < selections.length; i++) {
            if (selections[i] != null && getTrackGroups().indexOf(selections[i].getTrackGroup()) >= setCount) {
                mediaSelections[i] = null;
            }
        }
        long result = super.selectTracks(mediaSelections, mayRetainStreamFlags, streams, streamResetFlags, positionUs);
        eventSampleStreams = new ArrayList<>();
        for (int i = 0; i < selections.length; i++) {
            if (selections[i] != null && mediaSelections[i] == null) {
                int group = getTrackGroups().indexOf(selections[i].getTrackGroup());
                EventSampleStream stream = new EventSampleStream(
                        manifest.getPeriod(periodIndex).eventStreams.get(group - setCount), selections[i].getSelectedFormat(), result);
                eventSampleStreams.add(stream);
                streams[i] = stream;
                streamResetFlags[i] = true;
            }
        }
        List<TrackLoader> kept = new ArrayList<>();
        for (ExoTrackSelection selection : mediaSelections) {
            if (selection == null) {
                continue;
            }
            TrackLoader existing = null;
            for (TrackLoader trackLoader : trackLoaders) {
                if (trackLoader.selection == selection) {
                    existing = trackLoader;
                }
            }
            kept.add(existing != null ? existing : new TrackLoader(selection));
        }
        for (TrackLoader trackLoader : trackLoaders) {
            if (!kept.contains(trackLoader)) {
                trackLoader.reset();
            }
        }
        trackLoaders = kept;
        maybeStartLoads(result);
        return result;
    }

    @Override
    public boolean continueLoading(long positionUs) {
        boolean result = super.continueLoading(positionUs);
        maybeStartLoads(positionUs);
        return result;
    }

    @Override
    public void reevaluateBuffer(long positionUs) {
        super.reevaluateBuffer(positionUs);
        maybeStartLoads(positionUs);
    }

    @Override
    public long seekToUs(long positionUs) {
        for (TrackLoader trackLoader : trackLoaders) {
            trackLoader.reset();
        }
        for (EventSampleStream stream : eventSampleStreams) {
            stream.seekToUs(positionUs);
        }
        return super.seekToUs(positionUs);
    }

    @Override
    public void release() {
        for (TrackLoader trackLoader : trackLoaders) {
            trackLoader.reset();
        }
        trackLoaders = new ArrayList<>();
        loader.shutdownNow();
        super.release();
    }

    /** Starts the next segment of each idle track that is due (and within the load-ahead). */
    private void maybeStartLoads(long positionUs) {
        long nowMs = SystemClock.elapsedRealtime();
        for (TrackLoader trackLoader : trackLoaders) {
            if (trackLoader.loading != null || trackLoader.ended || nowMs < trackLoader.retryAtMs) {
                continue;
            }
            ChunkHolder holder = new ChunkHolder();
            long loadPositionUs = trackLoader.previous != null ? trackLoader.previous.endTimeUs : positionUs;
            trackLoader.chunkSource.getNextChunk(trackLoader.previous, positionUs, loadPositionUs, holder);
            Chunk chunk = holder.chunk;
            if (holder.endOfStream) {
                trackLoader.ended = true;
            } else if (chunk != null
                    && !(chunk instanceof MediaChunk && chunk.startTimeUs > positionUs + LOAD_AHEAD_US)) {
                // The fixed LOAD_AHEAD_US window stands in for the LoadControl that decides how
                // far ahead media3 buffers.
                startLoad(trackLoader, chunk);
            }
        }
    }

    private void startLoad(TrackLoader trackLoader, Chunk chunk) {
        trackLoader.loading = chunk;
        int trackType = trackLoader.selection.getTrackGroup().type;
        MediaLoadData loadData = new MediaLoadData(chunk.type, trackType, chunk.trackFormat,
                chunk.trackSelectionReason, chunk.trackSelectionData, C.usToMs(chunk.startTimeUs),
                C.usToMs(chunk.endTimeUs));
        long startMs = SystemClock.elapsedRealtime();
        int attempt = trackLoader.retries.getCurrentAttempt();
        int maxAttempts = trackLoader.retries.maxAttempts;
        eventDispatcher.loadStarted(new LoadEventInfo(chunk.loadTaskId, chunk.dataSpec, chunk.dataSpec.uri,
                Collections.emptyMap(), startMs, 0, 0, attempt, maxAttempts), loadData);
        loader.execute(() -> {
            IOException error = null;
            try {
                chunk.load();
            } catch (IOException e) {
                error = e;
            } catch (RuntimeException e) {
                error = new Loader.UnexpectedLoaderException(e);
            }
            IOException loadError = error;
            handler.post(() -> onLoadEnded(trackLoader, chunk, loadData, startMs, attempt, maxAttempts, loadError));
        });
    }

    private void onLoadEnded(TrackLoader trackLoader, Chunk chunk, MediaLoadData loadData, long startMs, int attempt,
            int maxAttempts, @Nullable IOException error) {
        if (trackLoader.loading != chunk || !trackLoaders.contains(trackLoader)) {
            return;
        }
        trackLoader.loading = null;
        long nowMs = SystemClock.elapsedRealtime();
        LoadEventInfo info = new LoadEventInfo(chunk.loadTaskId, chunk.dataSpec, chunk.dataSpec.uri,
                Collections.emptyMap(), startMs, nowMs - startMs, chunk.bytesLoaded(), attempt, maxAttempts);
        if (error == null) {
            trackLoader.retries.reset();
            trackLoader.chunkSource.onChunkLoadCompleted(chunk);
            if (chunk instanceof MediaChunk) {
                trackLoader.previous = (MediaChunk) chunk;
            }
            eventDispatcher.loadCompleted(info, loadData);
        } else {
            eventDispatcher.loadError(info, loadData, error, false);
            long retryDelayMs = trackLoader.retries.attempt();
            // Once the attempts are used up, the track just stops loading, while media3 keeps the
            // error and throws it to the player from maybeThrowError.
            if (retryDelayMs == -1) {
                trackLoader.ended = true;
            } else {
                trackLoader.retryAtMs = nowMs + retryDelayMs;
            }
        }
    }

    /**
     * The events of an EventStream from a position on, each a sample at its presentation time (us
     * in the period) whose data is the event written as the stand-in MetadataRenderer reads it:
     * schemeIdUri and value (modified UTF-8), durationMs and id (longs), then the message data.
     */
    private static final class EventSampleStream implements SampleStream {
        private final EventStream eventStream;
        private final Format format;
        private boolean formatRead;
        private int nextIndex;

        EventSampleStream(EventStream eventStream, Format format, long positionUs) {
            this.eventStream = eventStream;
            this.format = format;
            seekToUs(positionUs);
        }

        /** Goes to the first event at or after the position. */
        void seekToUs(long positionUs) {
            nextIndex = 0;
            while (nextIndex < eventStream.events.length && eventStream.presentationTimesUs[nextIndex] < positionUs) {
                nextIndex++;
            }
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void maybeThrowError() {
        }

        @Override
        public int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, int readFlags) {
            boolean peek = (readFlags & FLAG_PEEK) != 0;
            if ((readFlags & FLAG_REQUIRE_FORMAT) != 0 || !formatRead) {
                formatHolder.format = format;
                formatRead |= !peek;
                return C.RESULT_FORMAT_READ;
            }
            // With no events left, the stream never reports end of stream, unlike media3's
            // EventSampleStream, which returns a buffer flagged end of stream when the event
            // stream cannot grow.
            if (nextIndex == eventStream.events.length) {
                return C.RESULT_NOTHING_READ;
            }
            EventMessage event = eventStream.events[nextIndex];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                // Strings are written as length-prefixed modified UTF-8, not null-terminated as
                // media3's EventMessageEncoder writes them, so this layout differs from media3's
                // encoded event messages.
                out.writeUTF(event.schemeIdUri);
                out.writeUTF(event.value);
                out.writeLong(event.durationMs);
                out.writeLong(event.id);
                out.write(event.messageData);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // No buffer flags are set, where media3 marks each event as a key frame, and
            // FLAG_OMIT_SAMPLE_DATA is not honoured, so the data is always written.
            buffer.timeUs = eventStream.presentationTimesUs[nextIndex];
            buffer.ensureSpaceForWrite(bytes.size());
            buffer.data.put(bytes.toByteArray());
            nextIndex += peek ? 0 : 1;
            return C.RESULT_BUFFER_READ;
        }

        @Override
        public int skipData(long positionUs) {
            // Nothing is skipped, unlike media3, which moves past the events before the position
            // and returns how many it passed.
            return 0;
        }
    }
}
