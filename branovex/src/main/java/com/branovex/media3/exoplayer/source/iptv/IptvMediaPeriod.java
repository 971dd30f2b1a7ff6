/*
 * The one period of an IptvMediaSource. prepare starts a loader thread that opens the data source
 * and runs the IPTV TS extractor over it; the extractor's tracks and samples come back through
 * this period's ExtractorOutput. Once the tracks are ended and each has a format, the period
 * reports itself prepared with one track group per track. Samples are kept per track until a
 * selected stream reads them; tracks that are not selected keep none. Sample times are rebased
 * so the first sample lands at the prepare position, and a jump in the stream's timestamps
 * larger than the discontinuity threshold is rebased the same way and reported through
 * readDiscontinuity. With ignoreDataTillKeyFrame set, nothing is kept until the first video key
 * frame. The duration, seekability and liveness the extractor's seek map gives go to the
 * Listener. Load errors are retried as the load error handling policy says; a fatal one is
 * thrown from maybeThrowPrepareError and from the streams. Every continueLoadingCheckIntervalBytes
 * bytes the player is asked to continue loading.
 */
package com.branovex.media3.exoplayer.source.iptv;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.DataReader;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.TrackGroup;
import com.branovex.media3.common.util.Log;
import com.branovex.media3.common.util.ParsableByteArray;
import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.decoder.DecoderInputBuffer;
import com.branovex.media3.exoplayer.FormatHolder;
import com.branovex.media3.exoplayer.SeekParameters;
import com.branovex.media3.exoplayer.drm.DrmSession;
import com.branovex.media3.exoplayer.drm.DrmSessionEventListener;
import com.branovex.media3.exoplayer.drm.DrmSessionManager;
import com.branovex.media3.exoplayer.source.LoadEventInfo;
import com.branovex.media3.exoplayer.source.MediaLoadData;
import com.branovex.media3.exoplayer.source.MediaPeriod;
import com.branovex.media3.exoplayer.source.MediaSourceEventListener;
import com.branovex.media3.exoplayer.source.SampleStream;
import com.branovex.media3.exoplayer.source.TrackGroupArray;
import com.branovex.media3.exoplayer.trackselection.ExoTrackSelection;
import com.branovex.media3.exoplayer.upstream.Allocator;
import com.branovex.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import com.branovex.media3.extractor.DefaultExtractorInput;
import com.branovex.media3.extractor.Extractor;
import com.branovex.media3.extractor.ExtractorOutput;
import com.branovex.media3.extractor.PositionHolder;
import com.branovex.media3.extractor.SeekMap;
import com.branovex.media3.extractor.TrackOutput;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splits work between a loader thread and the thread that called prepare. The loader runs load,
 * which opens the data source on each attempt and feeds the extractor. The extractor's calls to
 * track, endTracks, seekMap and each TrackState fill per-track sample queues, and preparation and
 * continue-loading requests are posted back through the handler. Selection enables a TrackState
 * and wraps it in an IptvSampleStream that drains its queue on the playback side. The track list,
 * queues, byte total, time offset and pending discontinuity are shared under this object's lock,
 * and seeks and release reach the loader through volatile fields and an interrupt.
 */
public final class IptvMediaPeriod implements MediaPeriod, ExtractorOutput {

    /**
     * Told what the stream turned out to be.
     */
    public interface Listener {

        /**
         * @param durationUs The duration, or C.TIME_UNSET if not known.
         * @param isSeekable Whether the stream can be seeked in.
         * @param isLive     Whether the stream is live.
         */
        void onSourceInfoRefreshed(long durationUs, boolean isSeekable, boolean isLive);
    }

    private static final String TAG = "IptvMediaPeriod";

    /**
     * Network interface the data source is asked to receive multicast on when useEth0 is set.
     */
    private static final String ETH0 = "eth0";

    /**
     * Kept samples of all tracks together are capped at this many bytes; the oldest go first.
     */
    private static final long MAX_QUEUED_BYTES = 32L * 1024 * 1024;

    /**
     * Value of pendingSeekPosition while no seek is pending.
     */
    private static final long NO_SEEK = -1;

    private final Uri uri;
    private final boolean useEth0;
    private final boolean ignoreDataTillKeyFrame;
    private final DataSource dataSource;
    /**
     * Fed on the loader thread; its seek and release are called there too.
     */
    private final IptvTsExtractor extractor;
    private final DrmSessionManager drmSessionManager;
    @Nullable private final DrmSessionManager audioDrmSessionManager;
    private final DrmSessionEventListener.EventDispatcher drmEventDispatcher;
    private final LoadErrorHandlingPolicy loadErrorHandlingPolicy;
    private final MediaSourceEventListener.EventDispatcher eventDispatcher;
    private final Listener listener;
    @Nullable private final String customCacheKey;
    /**
     * Zero or less turns the continue-loading requests off.
     */
    private final int continueLoadingCheckIntervalBytes;
    /**
     * Zero or less turns jump detection off; the first sample is still rebased.
     */
    private final long discontinuityThresholdUs;

    /**
     * Guarded by this: written by the loader thread, read by the playback thread.
     */
    private final List<TrackState> tracks = new ArrayList<>();
    /**
     * Set once the extractor says no more tracks come; one of the two conditions for preparation.
     */
    private boolean tracksEnded;
    /**
     * Set when the input ends: the buffered position becomes the end of source and empty streams
     * report end of stream.
     */
    private boolean loadingFinished;
    /**
     * Sum of kept sample sizes over all tracks, changed on every add, read, skip, trim and clear.
     */
    private long queuedBytes;
    /**
     * Set by the first video key frame and never reset, so a seek does not wait for another one.
     */
    private boolean keyFrameSeen;
    /**
     * Added to stream timestamps to get period times; TIME_UNSET until the first sample after
     * prepare or a seek fixes it.
     */
    private long sampleTimeOffsetUs = C.TIME_UNSET;
    /**
     * Raw timestamp of the last audio or video sample, compared with the next one to find jumps.
     */
    private long lastRawSampleTimeUs = C.TIME_UNSET;
    /**
     * Period position of the last jump, taken and cleared by readDiscontinuity.
     */
    private long pendingDiscontinuityUs = C.TIME_UNSET;

    /**
     * Bound in prepare; every call from the loader to the playback side goes through it.
     */
    @Nullable private Handler handler;
    @Nullable private Callback callback;
    /**
     * Null before prepare and after release; null makes isLoading false.
     */
    @Nullable private Thread loader;
    /**
     * Set by the loader when the policy gives up; the loader has ended by then.
     */
    @Nullable private volatile IOException fatalError;
    @Nullable private volatile SeekMap seekMap;
    private volatile boolean released;
    /**
     * Byte offset the loader must restart at, set by a seek; NO_SEEK otherwise.
     */
    private volatile long pendingSeekPosition = NO_SEEK;

    /**
     * Written under the lock on the playback thread; the loader reads it under the lock to decide
     * whether samples are kept.
     */
    private boolean prepared;
    private TrackGroupArray trackGroups = TrackGroupArray.EMPTY;
    /**
     * Index in tracks of each track group.
     */
    private int[] groupTrackIndices = new int[0];
    /**
     * Period position the first kept sample is mapped to; moved by seeks.
     */
    private long startPositionUs;
    /**
     * Last position the player gave, the floor of the buffered position.
     */
    private long lastPositionUs;

    public IptvMediaPeriod(Uri uri,
                           boolean useEth0,
                           boolean ignoreDataTillKeyFrame,
                           DataSource dataSource,
                           IptvTsExtractor extractor,
                           DrmSessionManager drmSessionManager,
                           @Nullable DrmSessionManager audioDrmSessionManager,
                           DrmSessionEventListener.EventDispatcher drmEventDispatcher,
                           LoadErrorHandlingPolicy loadErrorHandlingPolicy,
                           MediaSourceEventListener.EventDispatcher eventDispatcher,
                           Listener listener,
                           Allocator allocator,
                           @Nullable String customCacheKey,
                           int continueLoadingCheckIntervalBytes,
                           long discontinuityThresholdUs) {
        // The allocator is not used: samples are kept in arrays of their own.
        this.uri = uri;
        this.useEth0 = useEth0;
        this.ignoreDataTillKeyFrame = ignoreDataTillKeyFrame;
        this.dataSource = dataSource;
        this.extractor = extractor;
        this.drmSessionManager = drmSessionManager;
        this.audioDrmSessionManager = audioDrmSessionManager;
        this.drmEventDispatcher = drmEventDispatcher;
        this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
        this.eventDispatcher = eventDispatcher;
        this.listener = listener;
        this.customCacheKey = customCacheKey;
        this.continueLoadingCheckIntervalBytes = continueLoadingCheckIntervalBytes;
        this.discontinuityThresholdUs = discontinuityThresholdUs;
    }

    /**
     * Stops loading, closes the data source and gives up the period's DRM sessions.
     */
    public void release() {
        // Set first so the loader loop, its error handling and any posted task see it; the loader
        // then closes the data source and releases the extractor in its finally block.
        released = true;
        extractor.close();
        Thread thread = loader;
        loader = null;
        if (thread != null) {
            // Wakes a loader sleeping before a retry.
            thread.interrupt();
        }
        if (handler != null) {
            // Drops queued preparation and continue-loading tasks.
            handler.removeCallbacksAndMessages(null);
        }
        callback = null;
        synchronized (this) {
            // Disabling releases each track's DRM session. Clearing again covers tracks that were
            // never enabled, and the total is then zeroed.
            for (TrackState track : tracks) {
                track.setEnabled(false);
                track.samples.clear();
            }
            queuedBytes = 0;
        }
    }

    // MediaPeriod

    @Override
    public void prepare(Callback callback, long positionUs) {
        this.callback = callback;
        this.startPositionUs = positionUs;
        this.lastPositionUs = positionUs;
        Looper looper = Looper.myLooper();
        // Callbacks run on the looper of the thread calling prepare, or on the main looper when
        // that thread has none.
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        // Nothing is read on the calling thread; the loader starts at once.
        Thread thread = new Thread(this::load, "IptvMediaPeriod:Loader");
        thread.setDaemon(true);
        loader = thread;
        thread.start();
    }

    @Override
    public void maybeThrowPrepareError() throws IOException {
        IOException error = fatalError;
        // Only before preparation; afterwards the streams' maybeThrowError reports the same error.
        if (error != null && !prepared) {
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
        // First pass: a stream whose selection is gone or may not be kept is disabled, which drops
        // its samples and DRM session.
        synchronized (this) {
            for (int i = 0; i < selections.length; i++) {
                if (streams[i] != null && (selections[i] == null || !mayRetainStreamFlags[i])) {
                    ((IptvSampleStream) streams[i]).track.setEnabled(false);
                    streams[i] = null;
                }
            }
            // Second pass: each new selection is looked up through groupTrackIndices, enabled and
            // given a fresh stream with its reset flag set. A group not in this period's array
            // gets no stream.
            for (int i = 0; i < selections.length; i++) {
                if (streams[i] == null && selections[i] != null) {
                    int group = trackGroups.indexOf(selections[i].getTrackGroup());
                    if (group >= 0) {
                        TrackState track = tracks.get(groupTrackIndices[group]);
                        track.setEnabled(true);
                        streams[i] = new IptvSampleStream(track);
                        streamResetFlags[i] = true;
                    }
                }
            }
        }
        // Moves the buffered position's floor to the new position.
        lastPositionUs = positionUs;
        return positionUs;
    }

    @Override
    public void discardBuffer(long positionUs, boolean toKeyframe) {
        // Samples leave the queues as they are read; nothing else is held back.
    }

    @Override
    public long readDiscontinuity() {
        synchronized (this) {
            // A jump's rebased position is returned once, then TIME_UNSET until the next jump.
            // lastPositionUs follows it, as the player's position will.
            long discontinuityUs = pendingDiscontinuityUs;
            pendingDiscontinuityUs = C.TIME_UNSET;
            if (discontinuityUs != C.TIME_UNSET) {
                lastPositionUs = discontinuityUs;
            }
            return discontinuityUs;
        }
    }

    @Override
    public long seekToUs(long positionUs) {
        lastPositionUs = positionUs;
        SeekMap map = seekMap;
        if (map == null || !map.isSeekable()) {
            // A live stream goes on where it is.
            return positionUs;
        }
        // Seekable streams: every queue is dropped, timing is reset so the next sample maps to
        // positionUs, and the loader is given the byte offset of the first seek point the map
        // returns.
        synchronized (this) {
            for (TrackState track : tracks) {
                queuedBytes -= track.clear();
            }
            sampleTimeOffsetUs = C.TIME_UNSET;
            lastRawSampleTimeUs = C.TIME_UNSET;
            startPositionUs = positionUs;
            loadingFinished = false;
            pendingSeekPosition = map.getSeekPoints(positionUs).first.position;
        }
        // The interrupt breaks a loader that is waiting, for example in IptvDataSource.read where
        // it becomes an InterruptedIOException. The loader then sees the pending seek and restarts
        // there.
        Thread thread = loader;
        if (thread != null) {
            thread.interrupt();
        }
        return positionUs;
    }

    @Override
    public long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters) {
        // Seeks are not snapped to sync points.
        return positionUs;
    }

    @Override
    public long getBufferedPositionUs() {
        synchronized (this) {
            // After the input ended the whole period counts as buffered.
            if (loadingFinished) {
                return C.TIME_END_OF_SOURCE;
            }
            // The slowest enabled track sets the buffered position, never below lastPositionUs:
            // video queued to 5,000,000 us and audio to 4,800,000 at position 4,000,000 give
            // 4,800,000. No enabled track, or an enabled one with nothing queued, gives the last
            // position.
            long buffered = Long.MAX_VALUE;
            boolean anyEnabled = false;
            for (TrackState track : tracks) {
                if (track.enabled) {
                    anyEnabled = true;
                    buffered = Math.min(buffered, track.largestQueuedTimeUs);
                }
            }
            if (!anyEnabled || buffered == Long.MIN_VALUE) {
                return lastPositionUs;
            }
            return Math.max(buffered, lastPositionUs);
        }
    }

    @Override
    public long getNextLoadPositionUs() {
        // Loading runs without pause, so the next load position is the buffered one.
        return getBufferedPositionUs();
    }

    @Override
    public boolean continueLoading(long positionUs) {
        // The loader cannot be started or held back from here; the answer only says whether it
        // still runs.
        lastPositionUs = positionUs;
        return isLoading();
    }

    @Override
    public boolean isLoading() {
        // False after release, after the input ended, or after a fatal error.
        return loader != null && !loadingFinished && fatalError == null;
    }

    @Override
    public void reevaluateBuffer(long positionUs) {
        // The buffer is not cut back.
    }

    // ExtractorOutput, called on the loader thread

    @Override
    public TrackOutput track(int id, int type) {
        // An id already in tracks gets its TrackState back. A new id after preparation gets one
        // outside the list, which is never enabled and so keeps nothing.
        synchronized (this) {
            for (TrackState track : tracks) {
                if (track.id == id) {
                    return track;
                }
            }
            TrackState track = new TrackState(id, type);
            if (!prepared) {
                tracks.add(track);
            } else {
                // Tracks announced after preparation are read but not offered.
                Log.w(TAG, "Ignoring track " + id + " announced after preparation");
            }
            return track;
        }
    }

    @Override
    public void endTracks() {
        synchronized (this) {
            tracksEnded = true;
        }
        // Preparation may still wait for formats; each later format call tries again.
        maybeFinishPreparation();
    }

    @Override
    public void seekMap(SeekMap seekMap) {
        this.seekMap = seekMap;
        long durationUs = seekMap.getDurationUs();
        boolean isSeekable = seekMap.isSeekable();
        // An unknown duration is taken as live.
        boolean isLive = durationUs == C.TIME_UNSET;
        // Posted so the listener runs on the playback side.
        post(() -> listener.onSourceInfoRefreshed(durationUs, isSeekable, isLive));
    }

    // Loading

    /**
     * Runs on the loader thread until the input ends, the period is released or an error is fatal.
     */
    private void load() {
        // Hands this period to the extractor as its output; as the extractor runs here, every
        // ExtractorOutput and TrackOutput call arrives on the loader thread.
        extractor.init(this);
        PositionHolder positionHolder = new PositionHolder();
        // Byte offset of the next open. A new DataSpec is built from it on each pass, so a retry
        // resumes where reading stopped.
        long position = 0;
        // Failures in a row, given to the policy; reset whenever a read gets past the offset it
        // opened at.
        int errorCount = 0;
        while (!released) {
            long seekPosition = pendingSeekPosition;
            // A pending seek is taken first: the offset moves to it and the extractor is reset
            // with the new start time.
            if (seekPosition != NO_SEEK) {
                pendingSeekPosition = NO_SEEK;
                position = seekPosition;
                extractor.seek(position, startPositionUs);
            }
            // With useEth0 the interface name goes to the data source as customData, which
            // IptvDataSource uses to join a multicast group on it.
            DataSpec dataSpec = new DataSpec.Builder()
                    .setUri(uri)
                    .setPosition(position)
                    .setKey(customCacheKey)
                    .setCustomData(useEth0 ? ETH0 : null)
                    .build();
            long loadTaskId = LoadEventInfo.getNewId();
            long startMs = SystemClock.elapsedRealtime();
            MediaLoadData loadData = new MediaLoadData(C.DATA_TYPE_MEDIA);
            eventDispatcher.loadStarted(new LoadEventInfo(loadTaskId, dataSpec, startMs), loadData);
            // Offset the attempt started at, used for both progress and the bytes-loaded figure.
            long bytesAtStart = position;
            DefaultExtractorInput input = null;
            try {
                long length = dataSource.open(dataSpec);
                // The input's length is absolute: position plus the opened length, or unset when
                // the length is not known.
                input = new DefaultExtractorInput(dataSource, position,
                        length == C.LENGTH_UNSET ? C.LENGTH_UNSET : position + length);
                long nextCheckPosition = position + continueLoadingCheckIntervalBytes;
                int result = Extractor.RESULT_CONTINUE;
                // Reading stops on any result but CONTINUE, on release, or when a seek is pending.
                while (result == Extractor.RESULT_CONTINUE && !released
                        && pendingSeekPosition == NO_SEEK) {
                    result = extractor.read(input, positionHolder);
                    if (input.getPosition() > bytesAtStart) {
                        errorCount = 0;
                    }
                    if (extractor.consumeCorruptSampleDetected()) {
                        Log.w(TAG, "Corrupt sample: " + extractor.consumeCorruptSampleReason());
                    }
                    // A request goes out each time another interval of bytes is read: with an
                    // interval of 1048576 from offset 0, the first is at 1048576 or later.
                    // Requests before preparation are dropped when they run.
                    if (continueLoadingCheckIntervalBytes > 0 && input.getPosition() >= nextCheckPosition) {
                        nextCheckPosition = input.getPosition() + continueLoadingCheckIntervalBytes;
                        post(() -> {
                            Callback cb = callback;
                            if (cb != null && prepared) {
                                cb.onContinueLoadingRequested(this);
                            }
                        });
                    }
                }
                // On RESULT_SEEK the extractor chose the next offset; otherwise reading resumes
                // where it stopped.
                position = result == Extractor.RESULT_SEEK ? positionHolder.position : input.getPosition();
                eventDispatcher.loadCompleted(loadEventInfo(loadTaskId, dataSpec, startMs, input.getPosition() - bytesAtStart), loadData);
                // End of input ends loading; the posted check lets preparation finish even if a
                // track never got a format.
                if (result == Extractor.RESULT_END_OF_INPUT) {
                    synchronized (this) {
                        loadingFinished = true;
                    }
                    post(this::maybeFinishPreparationOnPlaybackThread);
                    return;
                }
            } catch (IOException e) {
                // A failure after release, often caused by it, ends the loader without events.
                if (released) {
                    return;
                }
                // An interrupt from a seek arrives as an IOException; the loop restarts at the
                // seek offset without counting an error.
                if (pendingSeekPosition != NO_SEEK) {
                    continue;
                }
                if (input != null) {
                    position = input.getPosition();
                }
                errorCount++;
                // The policy gives a delay for attempt number errorCount; TIME_UNSET means stop.
                long retryDelayMs = loadErrorHandlingPolicy.getRetryDelayMsFor(C.DATA_TYPE_MEDIA, e, errorCount);
                boolean fatal = retryDelayMs == C.TIME_UNSET;
                eventDispatcher.loadError(loadEventInfo(loadTaskId, dataSpec, startMs, input != null ? input.getPosition() - bytesAtStart : 0),
                        loadData, e, false);
                if (fatal) {
                    Log.e(TAG, "Loading " + uri + " failed: " + e.getMessage());
                    fatalError = e;
                    return;
                }
                Log.w(TAG, "Loading " + uri + " failed, retry " + errorCount + " in " + retryDelayMs + " ms: " + e.getMessage());
                // The source is closed before the sleep, so it is not held open through the delay;
                // finally then calls close once more.
                closeQuietly();
                sleep(retryDelayMs);
                continue;
            } finally {
                // Every pass closes the data source whatever ended it. Once released, the
                // extractor is also released here, on the thread that used it.
                closeQuietly();
                if (released) {
                    extractor.release();
                }
            }
        }
    }

    private LoadEventInfo loadEventInfo(long loadTaskId, DataSpec dataSpec, long startMs, long bytesLoaded) {
        long nowMs = SystemClock.elapsedRealtime();
        // One attempt per event: load time from startMs to now, with the bytes given.
        return new LoadEventInfo(loadTaskId, dataSpec, dataSpec.uri, dataSource.getResponseHeaders(),
                nowMs, nowMs - startMs, bytesLoaded, 1, 1);
    }

    private void closeQuietly() {
        try {
            dataSource.close();
        } catch (IOException e) {
            Log.w(TAG, "Error closing the data source: " + e.getMessage());
        }
    }

    private void sleep(long delayMs) {
        try {
            // A negative delay counts as zero.
            Thread.sleep(Math.max(0, delayMs));
        } catch (InterruptedException e) {
            // released or a seek is pending; the loop checks both
        }
    }

    private void post(Runnable runnable) {
        Handler current = handler;
        // released is checked when posting and again when running, so a task queued just before
        // release never runs after it.
        if (current != null && !released) {
            current.post(() -> {
                if (!released) {
                    runnable.run();
                }
            });
        }
    }

    private void maybeFinishPreparation() {
        // Loader-side check: once tracks are ended and each has a format, the work is posted to
        // the playback side, which checks again under the lock. Several posts can happen; prepared
        // makes the later ones return.
        synchronized (this) {
            if (prepared || !tracksEnded) {
                return;
            }
            for (TrackState track : tracks) {
                if (track.format == null) {
                    return;
                }
            }
        }
        post(this::maybeFinishPreparationOnPlaybackThread);
    }

    /**
     * Runs on the playback thread; reports the period prepared once every track has a format (or
     * the input ended).
     */
    private void maybeFinishPreparationOnPlaybackThread() {
        List<TrackGroup> groups = new ArrayList<>();
        List<Integer> indices = new ArrayList<>();
        synchronized (this) {
            // Needs the track list closed, or the input at its end.
            if (prepared || (!tracksEnded && !loadingFinished)) {
                return;
            }
            for (int i = 0; i < tracks.size(); i++) {
                Format format = tracks.get(i).format;
                // A track without a format holds preparation back while loading goes on; once the
                // input has ended it is left out of the groups.
                if (format == null) {
                    if (!loadingFinished) {
                        return;
                    }
                    continue;
                }
                groups.add(new TrackGroup(String.valueOf(tracks.get(i).id), format));
                // Groups map to tracks indices because formatless tracks leave gaps: tracks A, B
                // without format, and C at input end give groups 0 and 1 mapped to 0 and 2.
                indices.add(i);
            }
            trackGroups = new TrackGroupArray(groups.toArray(new TrackGroup[0]));
            groupTrackIndices = new int[indices.size()];
            for (int i = 0; i < groupTrackIndices.length; i++) {
                groupTrackIndices[i] = indices.get(i);
            }
            // From here late tracks are not offered and enabled tracks start keeping samples.
            prepared = true;
        }
        if (seekMap == null) {
            // No seek map yet: what arrives over the network is taken to be live.
            listener.onSourceInfoRefreshed(C.TIME_UNSET, false, true);
        }
        Callback cb = callback;
        if (cb != null) {
            cb.onPrepared(this);
        }
    }

    /**
     * Turns a stream timestamp into a period position, noting jumps larger than the threshold.
     * Called with this locked.
     */
    private long toPeriodTimeUs(long rawTimeUs, boolean mainTrack) {
        if (sampleTimeOffsetUs == C.TIME_UNSET) {
            // The first sample after prepare or a seek fixes the offset: raw 10,000,000 us with
            // start 0 gives -10,000,000, so it lands at 0.
            sampleTimeOffsetUs = startPositionUs - rawTimeUs;
            lastRawSampleTimeUs = rawTimeUs;
        } else if (mainTrack && discontinuityThresholdUs > 0 && lastRawSampleTimeUs != C.TIME_UNSET
                && Math.abs(rawTimeUs - lastRawSampleTimeUs) > discontinuityThresholdUs) {
            // Only audio and video are checked, and a jump either way counts. The sample is put at
            // the last main sample's period time: last raw 10,000,000, offset -10,000,000, new raw
            // 50,000,000 over a 1,000,000 threshold give offset -50,000,000 and time 0.
            long continuedUs = lastRawSampleTimeUs + sampleTimeOffsetUs;
            Log.w(TAG, "Timestamp discontinuity from " + lastRawSampleTimeUs + " to " + rawTimeUs + " us");
            sampleTimeOffsetUs = continuedUs - rawTimeUs;
            pendingDiscontinuityUs = continuedUs;
        }
        // Other tracks neither set nor check the last raw time.
        if (mainTrack) {
            lastRawSampleTimeUs = rawTimeUs;
        }
        return rawTimeUs + sampleTimeOffsetUs;
    }

    private boolean hasVideoTrack() {
        // Called with this locked, from sampleMetadata.
        for (TrackState track : tracks) {
            if (track.type == C.TRACK_TYPE_VIDEO) {
                return true;
            }
        }
        return false;
    }

    /**
     * One complete sample in period time, with its flags and its own copy of the bytes.
     */
    private static final class Sample {
        final long timeUs;
        final int flags;
        final byte[] data;

        Sample(long timeUs, int flags, byte[] data) {
            this.timeUs = timeUs;
            this.flags = flags;
            this.data = data;
        }
    }

    /**
     * One track of the stream: its format and, while it is selected, its samples.
     */
    private final class TrackState implements TrackOutput {
        final int id;
        final int type;
        final ArrayDeque<Sample> samples = new ArrayDeque<>();
        /**
         * Volatile because the loader writes it while the stream reads it without the lock.
         */
        @Nullable volatile Format format;
        /**
         * Guarded by the period's lock; only enabled tracks keep samples.
         */
        boolean enabled;
        /**
         * MIN_VALUE while nothing has been kept since the last clear.
         */
        long largestQueuedTimeUs = Long.MIN_VALUE;
        /**
         * Held while enabled when the format carried DRM init data.
         */
        @Nullable private DrmSession drmSession;

        /**
         * Bytes written since the last complete sample; used by the loader thread only.
         */
        private byte[] pending = new byte[4096];
        private int pendingLength;

        TrackState(int id, int type) {
            this.id = id;
            this.type = type;
        }

        /**
         * Called with the period locked.
         */
        void setEnabled(boolean enabled) {
            // Repeating the current state does nothing, so each session is acquired once and
            // released once.
            if (this.enabled == enabled) {
                return;
            }
            this.enabled = enabled;
            if (enabled) {
                Format current = format;
                // Uses the format known when enabling. Audio tracks use the audio manager when one
                // was given; every other track uses the main one.
                if (current != null && current.drmInitData != null) {
                    DrmSessionManager manager = type == C.TRACK_TYPE_AUDIO && audioDrmSessionManager != null
                            ? audioDrmSessionManager : drmSessionManager;
                    drmSession = manager.acquireSession(drmEventDispatcher, current, Origin.MediaSegment);
                }
            } else {
                // Disabling takes the track's dropped samples off the total.
                queuedBytes -= clear();
                if (drmSession != null) {
                    drmSession.release(drmEventDispatcher);
                    drmSession = null;
                }
            }
        }

        /**
         * Drops the kept samples; returns their size. Called with the period locked.
         */
        long clear() {
            long bytes = 0;
            for (Sample sample : samples) {
                bytes += sample.data.length;
            }
            samples.clear();
            largestQueuedTimeUs = Long.MIN_VALUE;
            return bytes;
        }

        @Override
        public void format(Format format, Origin origin) {
            this.format = format;
            maybeFinishPreparation();
        }

        @Override
        public int sampleData(DataReader input, int length, boolean allowEndOfInput, int sampleDataPart)
                throws IOException {
            ensurePending(length);
            // read may give fewer bytes than asked; only those are added. End of input is an error
            // unless the extractor allows it.
            int read = input.read(pending, pendingLength, length);
            if (read == C.RESULT_END_OF_INPUT) {
                if (allowEndOfInput) {
                    return C.RESULT_END_OF_INPUT;
                }
                throw new java.io.EOFException();
            }
            pendingLength += read;
            return read;
        }

        @Override
        public void sampleData(ParsableByteArray data, int length, int sampleDataPart) {
            ensurePending(length);
            data.readBytes(pending, pendingLength, length);
            pendingLength += length;
        }

        @Override
        public void sampleMetadata(long timeUs, int flags, int size, int offset,
                                   @Nullable CryptoData cryptoData, @Nullable int[] subsampleSizes) {
            // The sample ends offset bytes before the end of pending, as bytes of the next sample
            // may already be written. With 1000 pending, offset 200 and size 500 it is bytes 300
            // to 800; bytes 800 to 1000 move to the front and anything before 300 is discarded.
            int end = pendingLength - offset;
            int start = end - size;
            // A size or offset that does not fit drops the sample and every pending byte.
            if (start < 0 || end > pendingLength) {
                Log.w(TAG, "Dropping sample of track " + id + " with inconsistent size");
                pendingLength = 0;
                return;
            }
            byte[] data = Arrays.copyOfRange(pending, start, end);
            System.arraycopy(pending, end, pending, 0, offset);
            pendingLength = offset;
            // The copy is made before locking, so the lock covers only the queue update.
            synchronized (IptvMediaPeriod.this) {
                if (pendingSeekPosition != NO_SEEK) {
                    // Extracted from before the seek position; the loader starts over.
                    return;
                }
                boolean mainTrack = type == C.TRACK_TYPE_VIDEO || type == C.TRACK_TYPE_AUDIO;
                // Until the first video key frame, video samples are dropped, and so are other
                // tracks' samples when a video track exists; with no video track nothing waits.
                if (ignoreDataTillKeyFrame && !keyFrameSeen) {
                    if (type == C.TRACK_TYPE_VIDEO && (flags & C.BUFFER_FLAG_KEY_FRAME) != 0) {
                        keyFrameSeen = true;
                    } else if (type == C.TRACK_TYPE_VIDEO || hasVideoTrack()) {
                        return;
                    }
                }
                // Runs before the preparation and enabled checks, so samples that are not kept
                // still fix the offset and reveal jumps.
                long periodTimeUs = toPeriodTimeUs(timeUs, mainTrack);
                if (!prepared || !enabled) {
                    return;
                }
                samples.add(new Sample(periodTimeUs, flags, data));
                largestQueuedTimeUs = Math.max(largestQueuedTimeUs, periodTimeUs);
                queuedBytes += data.length;
                // Keeps the total of all tracks within MAX_QUEUED_BYTES.
                trimQueues();
            }
        }

        private void ensurePending(int length) {
            if (pendingLength + length > pending.length) {
                // Doubles, or grows to the exact need if that is more: 4096 bytes with 3000
                // pending and 2000 more becomes 8192.
                pending = Arrays.copyOf(pending, Math.max(pending.length * 2, pendingLength + length));
            }
        }
    }

    /**
     * Drops the oldest samples while more than MAX_QUEUED_BYTES are kept. Called with this locked.
     */
    private void trimQueues() {
        // Each round drops the earliest head sample over all tracks, whichever track holds it. If
        // every queue is empty the total is reset to zero.
        while (queuedBytes > MAX_QUEUED_BYTES) {
            TrackState oldest = null;
            for (TrackState track : tracks) {
                if (!track.samples.isEmpty()
                        && (oldest == null || track.samples.peekFirst().timeUs < oldest.samples.peekFirst().timeUs)) {
                    oldest = track;
                }
            }
            if (oldest == null) {
                queuedBytes = 0;
                return;
            }
            queuedBytes -= oldest.samples.pollFirst().data.length;
        }
    }

    /**
     * Gives a selected track's format, then its samples, to its renderer.
     */
    private final class IptvSampleStream implements SampleStream {
        final TrackState track;
        /**
         * Last format given to the renderer; a new one is sent whenever the track's format object
         * changes.
         */
        @Nullable private Format sentFormat;

        IptvSampleStream(TrackState track) {
            this.track = track;
        }

        @Override
        public boolean isReady() {
            synchronized (IptvMediaPeriod.this) {
                // Ready when a sample waits, or when reading would give end of stream or an error.
                return !track.samples.isEmpty() || loadingFinished || fatalError != null;
            }
        }

        @Override
        public void maybeThrowError() throws IOException {
            IOException error = fatalError;
            if (error != null) {
                throw error;
            }
        }

        @Override
        public int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, int readFlags) {
            Format format = track.format;
            boolean peek = (readFlags & FLAG_PEEK) != 0;
            // The format comes first, or whenever asked for. A peek does not mark it as sent, so
            // it is given again.
            if (format != null && ((readFlags & FLAG_REQUIRE_FORMAT) != 0 || format != sentFormat)) {
                formatHolder.format = format;
                if (!peek) {
                    sentFormat = format;
                }
                return C.RESULT_FORMAT_READ;
            }
            synchronized (IptvMediaPeriod.this) {
                Sample sample = track.samples.peekFirst();
                // With no sample: end of stream after the input ended, otherwise nothing yet.
                if (sample == null) {
                    if (loadingFinished) {
                        buffer.setFlags(C.BUFFER_FLAG_END_OF_STREAM);
                        return C.RESULT_BUFFER_READ;
                    }
                    return C.RESULT_NOTHING_READ;
                }
                // Only the key-frame flag is passed on.
                buffer.setFlags(sample.flags & C.BUFFER_FLAG_KEY_FRAME);
                buffer.timeUs = sample.timeUs;
                // With FLAG_OMIT_SAMPLE_DATA only the time and flags are filled.
                if ((readFlags & FLAG_OMIT_SAMPLE_DATA) == 0) {
                    buffer.ensureSpaceForWrite(sample.data.length);
                    if (buffer.data != null) {
                        buffer.data.put(sample.data);
                    }
                }
                // A peek leaves the sample queued; otherwise it is removed and its size taken off
                // the total.
                if (!peek) {
                    track.samples.pollFirst();
                    queuedBytes -= sample.data.length;
                }
                return C.RESULT_BUFFER_READ;
            }
        }

        @Override
        public int skipData(long positionUs) {
            int skipped = 0;
            synchronized (IptvMediaPeriod.this) {
                // Drops and counts queued samples earlier than positionUs; later ones stay.
                while (!track.samples.isEmpty() && track.samples.peekFirst().timeUs < positionUs) {
                    queuedBytes -= track.samples.pollFirst().data.length;
                    skipped++;
                }
            }
            return skipped;
        }

        @Override
        public long getLargestQueuedTimeUs() {
            synchronized (IptvMediaPeriod.this) {
                // Stays at the largest time kept even after those samples are read; only clear
                // resets it.
                return track.largestQueuedTimeUs;
            }
        }
    }
}
