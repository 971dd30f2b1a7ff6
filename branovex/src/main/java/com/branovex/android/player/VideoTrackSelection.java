/*
 * Chooses which video track of an adaptive group to play and keeps that choice current as playback
 * and the network change. VideoTrackSelection owns the per-track disabled flags and the current
 * AbrSelection, and hands the choice to one AbrAlgorithm picked from the ABR configuration,
 * optionally wrapped by a trick-play algorithm. Before each run, runAlgorithm builds a second
 * selection holding only tracks that are neither excluded nor disabled, points the algorithm at
 * it, and maps the result back through a filter map. updateSelectedTrack and evaluateQueueSize
 * both run the algorithm and share a flag so one run can serve both, and evaluateQueueSize may
 * shorten the buffered queue.
 */
package com.branovex.android.player;

import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.abr.gen.BitrateInfo;
import com.branovex.abr.gen.CommonAbr;
import com.branovex.abr.gen.Configuration;
import com.branovex.abr.gen.State;
import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.logutils.Log;
import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.Timeline;
import com.branovex.media3.common.TrackGroup;
import com.branovex.media3.common.util.Util;
import com.branovex.media3.exoplayer.Renderer;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.exoplayer.source.SampleStream;
import com.branovex.media3.exoplayer.source.chunk.MediaChunk;
import com.branovex.media3.exoplayer.source.chunk.MediaChunkIterator;
import com.branovex.media3.exoplayer.trackselection.BaseTrackSelection;
import com.branovex.media3.exoplayer.trackselection.ExoTrackSelection;
import com.branovex.media3.exoplayer.trackselection.TrackSelectionUtil;
import com.branovex.media3.exoplayer.upstream.BandwidthMeter;
import com.branovex.media3.exoplayer.upstream.DefaultBandwidthMeter;
import com.branovex.utils.StringUtils;
import com.branovex.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Track indexes follow the BaseTrackSelection order, where formats are sorted by decreasing
 * bitrate, so index 0 is the richest track and length - 1 the poorest; every algorithm below
 * relies on that order.
 */
public class VideoTrackSelection extends BaseTrackSelection {
    private static final String TAG = "VideoTrackSelection";
    //Contains a flag for each track
    @NonNull
    private final boolean[] disabledTracksIndexArray;
    /**
     * Set once in the constructor and never replaced; when trick play is active this is the
     * TrickPlayAdaptation wrapper rather than the base algorithm.
     */
    @NonNull
    private final AbrAlgorithm algorithm;
    /**
     * Shared with the Factory and with every filtered selection built in getFilterInfo, so
     * configuration changes made on the PlayerController are seen by all of them on the next read.
     */
    @NonNull
    private final ConfigurationWrapper configurationWrapper;
    /**
     * Starts with C.INDEX_UNSET so that the first algorithm run in the constructor sees no current
     * track and skips any comparison with a previous format.
     */
    @NonNull
    private AbrSelection abrSelection = new AbrSelection(
            C.INDEX_UNSET,
            C.SELECTION_REASON_UNKNOWN,
            "", C.LENGTH_UNSET);
    /**
     * Kept only so getDurationMs can find the window that contains this period, and passed on to
     * filtered selections.
     */
    final MediaSource.MediaPeriodId periodId;
    final Timeline timeline;
    /**
     * Number of entries in the disabled-flag array that are false; it changes only when
     * disableTrack actually flips a flag, so it always stays between 0 and tracks.length.
     */
    private int enabledTracksCount;
    /**
     * True when evaluateQueueSize has already run the algorithm, telling the next
     * updateSelectedTrack to reuse that result instead of running it again; only evaluateQueueSize
     * clears it.
     */
    private boolean updatedInQueueSizeEvaluation = false;
    /**
     * Set when blocklistAndTruncate newly excludes a track, and cleared once evaluateQueueSize has
     * cut the queue at the first chunk of an excluded track.
     */
    private boolean needBlocklistedTruncate;

    /**
     * The order of steps matters: the algorithm must exist before any selection is asked for,
     * trick play skips the manual path entirely, and the keep-initial rule is applied last so it
     * freezes whatever index was chosen.
     */
    private VideoTrackSelection(TrackGroup group, int[] tracks,
                                @NonNull ConfigurationWrapper configurationWrapper,
                                @Nullable BandwidthMeter bandwidthMeter,
                                @NonNull MediaSource.MediaPeriodId periodId,
                                @NonNull Timeline timeline) {
        super(group, tracks);
        this.configurationWrapper = configurationWrapper;
        this.periodId = periodId;
        this.timeline = timeline;
        disabledTracksIndexArray = new boolean[tracks.length];
        enabledTracksCount = tracks.length;

        // create algorithms
        AbrAlgorithm algorithm;
        AbrConfiguration abrCfg = configurationWrapper.getAbrConfiguration();
        // Method 4 builds the common-library algorithm, 3 the flipping one, 2 the iterating one,
        // and any other value falls back to the plain bandwidth-based algorithm.
        switch (abrCfg.method) {
            case 4:
                algorithm = new NetworkCommonAdaptation(this, bandwidthMeter);
                break;
            case 3:
                algorithm = new FlipAdaptation(this);
                break;
            case 2:
                algorithm = new IteratingAdaptation(this);
                break;
            default:
                algorithm = new NetworkBasedAdaptation(this, bandwidthMeter);
        }

        TrickplayConfiguration tpCfg = configurationWrapper.getTrickplayConfiguration();
        // A trick-play configuration is only returned while the PlayerController is in trick-play
        // mode, so outside it the normal manual and initial rules below apply.
        if (tpCfg != null) {
            this.algorithm = new TrickPlayAdaptation(this, tpCfg, algorithm);
            // Long.MIN_VALUE as nowMs and zero position and buffer mark this as the initial
            // request; no chunk iterators are passed.
            abrSelection = this.algorithm.updateSelectedTrack(0, 0, Long.MIN_VALUE, null);
        } else {
            this.algorithm = algorithm;
            // manual selection
            if (abrCfg.manualSelection != null) {
                // A manual format that matches no track yields C.INDEX_UNSET, which the next check
                // treats as no manual selection and hands to the algorithm.
                abrSelection = new AbrSelection(findManuallySelectedTrack(abrCfg), C.SELECTION_REASON_MANUAL,
                        "", C.LENGTH_UNSET);
            }
            // asking algorithm for initial bit-rate when no manual selection has been performed
            if (abrSelection.index < 0) {
                // Runs the algorithm directly, not through runAlgorithm, so no exclusion filter is
                // applied to the very first choice.
                abrSelection = this.algorithm.updateSelectedTrack(0, 0, Long.MIN_VALUE, null);
            }
            //keep initial selection
            if (abrCfg.keepInitialSelection) {
                // Rewriting the reason to manual makes updateSelectedTrack return early on every
                // later call, so the initial track stays fixed for the life of this selection.
                abrSelection = abrSelection.copyWithReason(C.SELECTION_REASON_MANUAL,
                        "Keep-Initial");
            }
        }
    }

    /**
     * Left empty, so a discontinuity neither resets the algorithm state nor forces a new choice.
     */
    @Override
    public void onDiscontinuity() {
    }

    @Override
    public int getSelectedIndex() {
        return abrSelection.index;
    }

    @Override
    public int getSelectionReason() {
        return abrSelection.reason;
    }

    @Nullable
    @Override
    public Object getSelectionData() {
        return null;
    }

    /**
     * Called by the player before loading the next chunk; it either keeps a manual choice or runs
     * the filtered algorithm, then logs and reports the result to the player listeners in both
     * cases.
     */
    public void updateSelectedTrack(
            long playbackPositionUs,
            long bufferedDurationUs,
            long availableDurationUs,
            List<? extends MediaChunk> queue,
            MediaChunkIterator[] mediaChunkIterators) {

        // A manual reason only freezes the choice while a manual format or keep-initial is still
        // configured; if both were cleared the algorithm runs again below.
        AbrConfiguration cfg = configurationWrapper.getAbrConfiguration();
        // if manually selected a new format
        if (abrSelection.reason == C.SELECTION_REASON_MANUAL && (cfg.manualSelection != null || cfg.keepInitialSelection)) {
            logFormatChange(bufferedDurationUs);
            PlayerController pc = configurationWrapper.playerController;
            if (pc != null) {
                // Listeners are notified on every call, even when nothing changed, and the
                // reported estimate is the PlayerController's current bitrate estimate rather than
                // one held in the selection.
                pc.getPlayerListeners().fireVideoQualityChanged(pc, getFormat(abrSelection.index),
                        C.SELECTION_REASON_MANUAL, "Manual Selection", bufferedDurationUs, configurationWrapper.playerController.getBitrateEstimate());
            }
            return;
        }

        // Elapsed real time is used so wall-clock changes do not affect the timing the algorithms
        // and exclusion checks rely on.
        long nowMs = SystemClock.elapsedRealtime();

        // shortcut in case the index is already available
        if (!updatedInQueueSizeEvaluation) {
            // Skipped when evaluateQueueSize already computed a selection; the flag is not cleared
            // here, so repeated calls keep that result until evaluateQueueSize runs again.
            abrSelection = runAlgorithm(playbackPositionUs, bufferedDurationUs, nowMs, mediaChunkIterators);
        }

        logFormatChange(bufferedDurationUs);

        PlayerController pc = configurationWrapper.playerController;
        if (pc != null) {
            // A negative estimate means the selection had no measured bandwidth, so the configured
            // maximum initial bitrate is reported instead, for example 800000 rather than
            // C.LENGTH_UNSET.
            pc.getPlayerListeners().fireVideoQualityChanged(pc, getFormat(abrSelection.index),
                    abrSelection.reason, abrSelection.reasonDescription, bufferedDurationUs,
                    abrSelection.bitrateEstimate < 0 ? cfg.maxInitialBitrate : abrSelection.bitrateEstimate);
        }
    }

    /**
     * Temporarily excludes the track of the given format. The queue will be truncated at the
     * first chunk of an excluded track on the next queue size evaluation.
     *
     * @param format format of the track to exclude
     * @return true if the track is excluded
     */
    boolean blocklistAndTruncate(@NonNull Format format, long blocklistDurationMs,
                                 @C.SelectionReason int reason) {
        // Returns false only when the format is not part of this selection; an already excluded
        // track counts as success without setting the truncation flag again.
        int index = indexOf(format);
        if (index == -1) {
            return false;
        }
        final boolean blocklisted;
        if (!isTrackExcluded(index, SystemClock.elapsedRealtime())) {
            // The truncation flag follows the result of the exclusion, so a failed exclusion
            // leaves the queue untouched on the next evaluation.
            blocklisted = excludeTrack(index, blocklistDurationMs, reason);
            needBlocklistedTruncate = blocklisted;
        } else {
            blocklisted = true;
        }
        return blocklisted;
    }

    /**
     * Returns how many queued chunks to keep, from 0 to queue.size(); it reruns the algorithm only
     * when a reason to discard exists and then cuts the queue at the first chunk that should not
     * be played.
     */
    public synchronized int evaluateQueueSize(long playbackPositionUs, List<? extends MediaChunk> queue) {
        // An empty queue has nothing to discard and a manual choice never triggers discards; both
        // also clear the reuse flag so updateSelectedTrack runs the algorithm itself.
        if (queue.isEmpty() || abrSelection.reason == C.SELECTION_REASON_MANUAL) {
            updatedInQueueSizeEvaluation = false;
            return queue.size();
        }

        AbrConfiguration cfg = configurationWrapper.getAbrConfiguration();
        float playbackSpeed = configurationWrapper.getPlaybackSpeed();

        int queueSize = queue.size();
        // Buffered playout time is the media time from the playback position to the end of the
        // last queued chunk divided by the playback speed, for example 15 s of media at speed 2.0
        // gives 7.5 s.
        long bufferedDurationUs = Util.getPlayoutDurationForMediaDuration(
                queue.get(queueSize - 1).endTimeUs - playbackPositionUs, playbackSpeed);
        // Discarding SD chunks is only considered when enough buffer is left after a discard, as
        // set by minDurationToRetainAfterDiscardUs.
        boolean needSdHdCheck = bufferedDurationUs >= cfg.minDurationToRetainAfterDiscardUs;
        // False when no track is disabled and also when every track is disabled, since in both
        // cases truncating for disabled tracks gains nothing.
        boolean needDisabledTracksCheck = enabledTracksCount != 0 && enabledTracksCount != tracks.length;
        // When none of the three reasons applies the queue is kept whole and updateSelectedTrack
        // will run the algorithm itself.
        if (needSdHdCheck || needDisabledTracksCheck || needBlocklistedTruncate) {
            // we need to call the algorithm again as the disabled tracks might have changed
            abrSelection = runAlgorithm(playbackPositionUs, bufferedDurationUs, SystemClock.elapsedRealtime(), null);
            updatedInQueueSizeEvaluation = true;
        } else {
            updatedInQueueSizeEvaluation = false;
            return queueSize;
        }

        // The format the algorithm now prefers; the SD check below compares queued chunks against
        // its bitrate and height.
        Format idealFormat = getFormat(abrSelection.index);
        // updated selection was manual, truncation not needed
        if (abrSelection.reason == C.SELECTION_REASON_MANUAL) {
            // A manual selection never causes discards, even when it was produced during this
            // evaluation.
            return queueSize;
        }
        // Only chunks starting after the playback position are candidates, so the chunk being
        // played is never cut; returning i keeps chunks 0 to i - 1.
        for (int i = 0; i < queueSize; i++) {
            MediaChunk chunk = queue.get(i);
            Format format = chunk.trackFormat;
            if (playbackPositionUs < chunk.startTimeUs) {
                int index = indexOf(format);

                // A queued chunk of a disabled track is dropped only if some other track is
                // neither disabled nor excluded, so the player has something to load instead.
                if (needDisabledTracksCheck && index != -1 && isTrackDisabled(index)) {
                    // truncate queue to avoid loading chunks that will fallback to default quality later
                    long nowMs = SystemClock.elapsedRealtime();
                    int numAvailableDisabledTracksFound=0;
                    // Scans the flags for a track that is enabled and not currently excluded;
                    // finding one is enough, hence the early break.
                    for (int j = 0; j < disabledTracksIndexArray.length; j++) {
                        if (disabledTracksIndexArray[j]==false && !isTrackExcluded(j, nowMs)) {
                            numAvailableDisabledTracksFound=1; //Found 1 ENABLED track - therefore can truncate
                            break;
                        }
                    }

                    if (numAvailableDisabledTracksFound==1) {
                        Log.d(TAG, "Disabled track: reduced queue size from " + queueSize
                                + " to " + i);
                        return i;
                    }
                }
                // Cuts at the first upcoming chunk whose track is currently excluded and clears
                // the flag, so one exclusion causes at most one truncation.
                if (index != -1 && needBlocklistedTruncate && isTrackExcluded(index, SystemClock.elapsedRealtime())) {
                    needBlocklistedTruncate = false;
                    return i;
                }

                // discard buffered SD chunks (below 720p) that are far enough ahead when the
                // ideal format has a higher bitrate and height
                if (needSdHdCheck && enabledTracksCount > 1) {
                    // For example, with the position at 10 s, a chunk starting at 40 s and speed
                    // 1.5, the chunk is 20 s of playout ahead.
                    long durationBeforeThisChunkUs = Util.getPlayoutDurationForMediaDuration(
                            chunk.startTimeUs - playbackPositionUs, playbackSpeed);
                    // All conditions must hold: the chunk is far enough ahead, has a lower bitrate
                    // than the ideal format, is below 720 lines and 1280 pixels wide with known
                    // dimensions, and is shorter than the ideal format.
                    if (durationBeforeThisChunkUs >= cfg.minDurationToRetainAfterDiscardUs &&
                            format.bitrate < idealFormat.bitrate &&
                            format.height != Format.NO_VALUE && format.height < 720 &&
                            format.width != Format.NO_VALUE && format.width < 1280 &&
                            format.height < idealFormat.height) {

                        Log.d(TAG, "SD track: reduced queue size from " + queueSize
                                + " to " + i);
                        return i;
                    }
                }
            }
        }
        return queueSize;
    }


    @Override
    public void enable() {
        // The base class is enabled first, then the algorithm, which may install its bandwidth
        // meter as the PlayerController's delegate.
        super.enable();
        configurationWrapper.enabledSelection = this;
        algorithm.enable();
    }

    @Override
    public void disable() {
        super.disable();
        algorithm.disable();
    }

    /**
     * Out-of-range indexes are ignored, and setting a flag to the value it already has changes
     * nothing, so calling disableTrack(2, true) twice lowers the enabled count only once.
     */
    synchronized void disableTrack(int index, boolean disable) {
        if ((index >= 0) && (index < disabledTracksIndexArray.length)) {
            // Only proceed if the requested state differs from the current one.
            if (disabledTracksIndexArray[index] != disable) {
                disabledTracksIndexArray[index] = disable;

                if (disable) {
                    enabledTracksCount--;
                } else {
                    enabledTracksCount++;
                }
            }
        }
    }

    /**
     * Reports only the disabled flag; exclusions are a separate state that callers check with
     * isTrackExcluded.
     */
    boolean isTrackDisabled(int index) {
        if ((index >= 0) && (index < disabledTracksIndexArray.length)) {
            return disabledTracksIndexArray[index];
        }
        // an invalid index is treated as disabled
        return true;
    }

    /**
     * True when the current reason is manual and either the previous selection was not manual,
     * there was no previous format, or the manual format changed; false whenever the current
     * reason is not manual.
     */
    boolean resetTrackOnManualSelection(@Nullable Format previousFormat, int previousSelectionReason) {
        if (getSelectionReason() == C.SELECTION_REASON_MANUAL) {
            if (previousFormat != null && previousSelectionReason == C.SELECTION_REASON_MANUAL) {
                Format newFormat = getSelectedFormat();
                return !Util.areEqual(previousFormat, newFormat);
            }
            return true;
        }
        return false;
    }

    /**
     * Immutable result of one selection run: the chosen index, the reason code, a text for logs
     * and listeners, and the bitrate estimate used, with C.LENGTH_UNSET when no estimate applied.
     */
    private static class AbrSelection {

        final int index;
        final int reason;
        final String reasonDescription;
        final long bitrateEstimate;

        private AbrSelection(int index, @C.SelectionReason int
                reason, String reasonDescription, long bitrateEstimate) {
            this.index = index;
            this.reason = reason;
            this.reasonDescription = reasonDescription;
            this.bitrateEstimate = bitrateEstimate;
        }

        /**
         * Keeps index and estimate and replaces only the reason and its description.
         */
        AbrSelection copyWithReason(@C.SelectionReason int reasonManual, String description) {
            return new AbrSelection(index, reasonManual, description, bitrateEstimate);
        }

        /**
         * Keeps reason and estimate; used to move an index from the full selection into the
         * filtered one.
         */
        AbrSelection copyWithIndex(int index, String description) {
            return new AbrSelection(index, reason, description, bitrateEstimate);
        }
    }

    /**
     * Common base for the selection strategies; each reads formats and the current choice through
     * videoTrackSelection, which runAlgorithm may point at a filtered copy before every run.
     */
    private abstract class AbrAlgorithm {

        @NonNull
        VideoTrackSelection videoTrackSelection;

        AbrAlgorithm(@NonNull VideoTrackSelection videoTrackSelection) {
            this.videoTrackSelection = videoTrackSelection;
        }

        /**
         * After this call indexes returned by updateSelectedTrack refer to the given selection, so
         * callers must map them back with the matching filter map.
         */
        void updateTrackSelection(@NonNull VideoTrackSelection videoTrackSelection) {
            this.videoTrackSelection = videoTrackSelection;
        }

        /**
         * Returns an index into the selection currently set on this algorithm, never into the full
         * track list when a filtered copy is in use.
         */
        abstract AbrSelection updateSelectedTrack(
                long playbackPositionUs,
                long bufferedDurationUs,
                long nowMs,
                MediaChunkIterator[] mediaChunkIterators);

        /**
         * Called while a chunk is downloading; returning true asks the caller to cancel the
         * current load.
         */
        abstract boolean abortDownload(long totalBytes, long bytesLoaded, long elapsedDelta);

        void enable() {
        }

        void disable() {
        }

        /**
         * Null by default, so the iterating and flipping strategies leave the Factory without a
         * meter to reuse.
         */
        @Nullable
        BandwidthMeter getBandwidthMeter() {
            return null;
        }
    }

    /**
     * Walks through the tracks from the last index down to 0 and then wraps around, one step per
     * call, ignoring buffer and network.
     */
    private class IteratingAdaptation extends AbrAlgorithm {

        int last = -1;


        IteratingAdaptation(@NonNull VideoTrackSelection videoTrackSelection) {
            super(videoTrackSelection);
        }

        @Override
        public AbrSelection updateSelectedTrack(
                long playbackPositionUs,
                long bufferedDurationUs,
                long nowMs,
                MediaChunkIterator[] mediaChunkIterators) {
            // For three tracks the first call turns -1 into -2, which resets to 2, and the
            // following calls give 1, 0, 2, 1 and so on.
            last -= 1;
            if (last < 0 || last >= videoTrackSelection.tracks.length) {
                last = videoTrackSelection.tracks.length - 1;
            }
            return new AbrSelection(last, C.SELECTION_REASON_ADAPTIVE, "Iterating", 0);
        }

        @Override
        public boolean abortDownload(long totalBytes, long bytesLoaded, long elapsedDelta) {
            return false;
        }
    }

    /**
     * Alternates between the last index and index 0 on every call, starting with the last; with a
     * single track it always returns 0.
     */
    private class FlipAdaptation extends AbrAlgorithm {

        int last = -1;

        FlipAdaptation(@NonNull VideoTrackSelection videoTrackSelection) {
            super(videoTrackSelection);
        }

        @Override
        public AbrSelection updateSelectedTrack(
                long playbackPositionUs,
                long bufferedDurationUs,
                long nowMs,
                MediaChunkIterator[] mediaChunkIterators) {
            // The check against length also resets the state after the filtered selection shrinks,
            // so a stale index never survives.
            last = (last == -1 || last == 0 || last >= videoTrackSelection.length) ? videoTrackSelection.length - 1 : 0;
            return new AbrSelection(last, C.SELECTION_REASON_ADAPTIVE, "Flip", 0);
        }

        @Override
        public boolean abortDownload(long totalBytes, long bytesLoaded, long elapsedDelta) {
            return false;
        }
    }

    /**
     * Picks the first track, in decreasing-bitrate order, whose bitrate scaled by playback speed
     * fits a fraction of the bandwidth estimate, with buffer-based limits on switching up or down.
     */
    private class NetworkBasedAdaptation extends AbrAlgorithm {

        @NonNull
        private final BandwidthMeter bandwidthMeter;

        NetworkBasedAdaptation(@NonNull VideoTrackSelection videoTrackSelection,
                               @Nullable BandwidthMeter bandwidthMeter) {
            super(videoTrackSelection);
            // prefer the bandwidth meter from the PlayerController, otherwise keep the provided one
            // if it is an exo default bandwidth meter, or finally create a new one
            BandwidthMeter videoControllerBandwidthMeter = configurationWrapper.playerController != null ? configurationWrapper.playerController.getBandwidthMeterWrapper().getDelegate() : null;
            if (videoControllerBandwidthMeter != null) {
                this.bandwidthMeter = videoControllerBandwidthMeter;
            } else if (bandwidthMeter instanceof ExoDefaultBandwidthMeter) {
                this.bandwidthMeter = bandwidthMeter;
            } else {
                // The new meter starts from the maximum initial bitrate, which updateSelectedTrack
                // later uses to recognise that no real estimate exists yet.
                DefaultBandwidthMeter.Builder defaultBandwidthMeterBuilder = new DefaultBandwidthMeter.Builder(PlayerSDK.getContext())
                        .setSlidingWindowMaxWeight(configurationWrapper.getAbrConfiguration().percentileWeight)
                        .setInitialBitrateEstimate(configurationWrapper.getAbrConfiguration().maxInitialBitrate);
                this.bandwidthMeter = new ExoDefaultBandwidthMeter(
                        defaultBandwidthMeterBuilder.build(),
                        configurationWrapper.playerController, configurationWrapper.getAbrConfiguration().useCMSD);
            }
        }

        /**
         * Reads the current index from the selection set on this algorithm, so after filtering it
         * is an index into the filtered copy.
         */
        @Override
        public AbrSelection updateSelectedTrack(
                long playbackPositionUs,
                long bufferedDurationUs,
                long nowMs,
                MediaChunkIterator[] mediaChunkIterators) {
            // Get the current track selection.
            int currentSelectedIndex = videoTrackSelection.abrSelection.index;

            // Make initial selection
            AbrConfiguration cfg = videoTrackSelection.configurationWrapper.getAbrConfiguration();
            long bitrateEstimate = bandwidthMeter.getBitrateEstimate();
            // An estimate exactly equal to the initial value is treated as no measurement; the raw
            // estimate is then used unscaled, while real estimates are multiplied by
            // bandwidthFraction, for example 5000000 times 0.75 gives 3750000.
            boolean noBitrateEstimate = bitrateEstimate == cfg.maxInitialBitrate;
            long effectiveBitrate = noBitrateEstimate ? cfg.maxInitialBitrate :
                    (long) (bitrateEstimate * cfg.bandwidthFraction);

            // no network information or manual initial track selection
            if (noBitrateEstimate || cfg.keepInitialSelection) {
                // initial selection is manual
                if (cfg.initialTrackSelection == -1000) {
                    // The value -1000 selects the last track and -2000 the first; a value of zero
                    // or more is used as an index when it is below the track count, and any other
                    // value falls through to the bandwidth rule.
                    return new AbrSelection(videoTrackSelection.tracks.length - 1, C.SELECTION_REASON_INITIAL,
                            "Manual initial Lowest Quality", C.LENGTH_UNSET);
                } else if (cfg.initialTrackSelection == -2000) {
                    return new AbrSelection(0, C.SELECTION_REASON_INITIAL,
                            "Manual initial Highest Quality", C.LENGTH_UNSET);
                } else if (cfg.initialTrackSelection >= 0 && cfg.initialTrackSelection < videoTrackSelection.length) {
                    return new AbrSelection(cfg.initialTrackSelection, C.SELECTION_REASON_INITIAL,
                            "Manual initial Index " + cfg.initialTrackSelection, C.LENGTH_UNSET);
                }
            }

            // select new track based on the current bandwidth estimate
            int selected = 0;
            // Scaling by speed makes faster playback need more bandwidth: at speed 2.0 a 2000000
            // track counts as 4000000.
            float playbackSpeed = configurationWrapper.getPlaybackSpeed();
            for (int i = 0; i < videoTrackSelection.length; i++) {
                Format format = videoTrackSelection.getFormat(i);
                selected = i;
                // For bitrates 6000000, 3000000 and 1000000 and an effective 3500000 at speed 1.0
                // the loop stops at index 1; if none fits, selected ends at the last index.
                if (Math.round(format.bitrate * playbackSpeed) <= effectiveBitrate) {
                    break;
                }
            }

            // check for min/max duration
            if (currentSelectedIndex >= 0) {
                // Skipped when there is no current track, so the first selection is never held
                // back by the buffer limits.
                Format currentFormat = videoTrackSelection.getFormat(currentSelectedIndex);
                Format selectedFormat = videoTrackSelection.getFormat(selected);
                // if the selected format has higher bit-rate and the bufferDuration is smaller
                // than the minimum buffer duration to allow quality change don't select it
                if (selectedFormat.bitrate > currentFormat.bitrate && bufferedDurationUs < cfg.minDurationForQualityIncreaseUs) {
                    // Switching up is refused while the buffer is below
                    // minDurationForQualityIncreaseUs, for example 3 s buffered against a 10 s
                    // limit keeps the current track.
                    selected = currentSelectedIndex;
                    return new AbrSelection(selected, C.SELECTION_REASON_ADAPTIVE,
                            "Unchanged because Buffer < Min-Duration-For-Quality-Increase", effectiveBitrate);
                } else if (selectedFormat.bitrate < currentFormat.bitrate
                        && bufferedDurationUs >= cfg.maxDurationForQualityDecreaseUs) {
                    // Switching down is refused while the buffer is at or above
                    // maxDurationForQualityDecreaseUs, so a large buffer rides out a short drop in
                    // bandwidth.
                    selected = currentSelectedIndex;
                    return new AbrSelection(selected, C.SELECTION_REASON_ADAPTIVE,
                            "Unchanged because Buffer >= Max-Duration-For-Quality-Decrease", effectiveBitrate);
                }
            }
            // Without a real estimate the result carries the initial reason and C.LENGTH_UNSET,
            // which listeners and logs then report as the configured initial bitrate.
            return new AbrSelection(selected, noBitrateEstimate ? C.SELECTION_REASON_INITIAL : C.SELECTION_REASON_ADAPTIVE,
                    "Bandwidth Based", noBitrateEstimate ? C.LENGTH_UNSET : effectiveBitrate);
        }

        @Override
        @NonNull
        BandwidthMeter getBandwidthMeter() {
            return bandwidthMeter;
        }

        @Override
        public boolean abortDownload(long totalBytes, long bytesLoaded, long elapsedDelta) {
            return false;
        }

        /**
         * Publishes this meter through the PlayerController's wrapper while enabled, unless it is
         * that wrapper already, which would make it delegate to itself.
         */
        @Override
        public void enable() {
            if (!(bandwidthMeter instanceof BandwidthMeterWrapper) && configurationWrapper.playerController != null) {
                configurationWrapper.playerController.getBandwidthMeterWrapper().setDelegate(bandwidthMeter);
            }
        }

        /**
         * Removes the delegate again so the wrapper no longer reports this selection's
         * measurements.
         */
        @Override
        public void disable() {
            if (!(bandwidthMeter instanceof BandwidthMeterWrapper) && configurationWrapper.playerController != null) {
                configurationWrapper.playerController.getBandwidthMeterWrapper().setDelegate(null);
            }
        }
    }

    /**
     * Hands the decision to the native common ABR library, feeding it a State built from buffer,
     * playback and download data, and can abort an ongoing chunk download in favour of another
     * quality.
     */
    private class NetworkCommonAdaptation extends AbrAlgorithm {

        @Nullable
        private CommonAbr commonAbr;

        @NonNull
        private State state;

        @NonNull
        private final BranovexBandwidthMeter bandwidthMeter;
        /**
         * Length of a chunk taken from the chunk iterators; it keeps its last value when a call
         * brings no valid iterator, and stays 0 until one does.
         */
        long chunkLengthMs = 0;

        /**
         * Library index chosen by abortDownload, or -1 when none is pending; the next
         * updateSelectedTrack consumes it and resets it to -1.
         */
        private long abortIndex = -1;

        /**
         * A meter of the library's own type is reused as given; any other meter is replaced by a
         * new one built from the ABR configuration and wired to report download progress.
         */
        NetworkCommonAdaptation(@NonNull VideoTrackSelection videoTrackSelection, @Nullable BandwidthMeter bandwidthMeter) {
            super(videoTrackSelection);
            if (bandwidthMeter instanceof BranovexBandwidthMeter) {
                this.bandwidthMeter = (BranovexBandwidthMeter) bandwidthMeter;
            } else {
                this.bandwidthMeter = new BranovexBandwidthMeter.Builder()
                        .setDefaultBitrateEstimate(configurationWrapper.getAbrConfiguration().maxInitialBitrate)
                        .setEstimateFraction(configurationWrapper.getAbrConfiguration().bandwidthFraction)
                        .setPercentileWeight(configurationWrapper.getAbrConfiguration().percentileWeight)
                        .setPercentile(configurationWrapper.getAbrConfiguration().percentile)
                        .setBytesThreshold(configurationWrapper.getAbrConfiguration().bytesThreshold)
                        .setTimeThresholdMs(configurationWrapper.getAbrConfiguration().timeThresholdMs)
                        .setMinSampledBytes(configurationWrapper.getAbrConfiguration().minSampledBytes)
                        .setPlayerController(configurationWrapper.playerController)
                        .setDownloadProgressListener(new BranovexBandwidthMeter.DownloadProgressListener() {
                            @Override
                            public void onDownloadProgress(long downloadTimeMs, long bytesRead, long bytesTotal) {
                                if (configurationWrapper.playerHandler != null) {
                                    // Progress arrives from the loading side, so the abort
                                    // decision is posted to the player's looper; without a
                                    // PlayerController there is no handler and no download is ever
                                    // aborted.
                                    configurationWrapper.playerHandler.post(() -> {
                                        // The factory hands this meter on to later selections,
                                        // so the one enabled now decides, not the one that built
                                        // the meter.
                                        final VideoTrackSelection selection = configurationWrapper.enabledSelection != null
                                                ? configurationWrapper.enabledSelection : VideoTrackSelection.this;
                                        final AbrConfiguration multsoAbrCfg = configurationWrapper.getAbrConfiguration();
                                        // a manual selection is never aborted
                                        if (selection.abrSelection.reason == C.SELECTION_REASON_MANUAL && multsoAbrCfg != null)
                                            if (multsoAbrCfg.manualSelection != null || multsoAbrCfg.keepInitialSelection)
                                                return;

                                        // Goes through the selection's algorithm field, so a
                                        // trick-play wrapper decides whether its delegate is asked
                                        // at all.
                                        final boolean abortDownload = selection.algorithm.abortDownload(bytesTotal, bytesRead, downloadTimeMs);

                                        if (abortDownload) {
                                            // Cancelling the renderer's current stream load is
                                            // what ends the download; without a renderer or stream
                                            // the abort decision has no effect.
                                            if (configurationWrapper.renderer != null) {
                                                SampleStream stream = configurationWrapper.renderer.getStream();
                                                if (stream != null) {
                                                    stream.cancelLoading();
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        })
                        .useCMSD(configurationWrapper.getAbrConfiguration().useCMSD)
                        .build();
            }

            commonAbr = new CommonAbr();
            Configuration cfg = new Configuration();
            cfg.put("minDurationQualityIncreaseMs", String.valueOf(TimeUtils.us2ms(configurationWrapper.getAbrConfiguration().minDurationForQualityIncreaseUs)));
            cfg.put("maxDurationQualityDecreaseMs", String.valueOf(TimeUtils.us2ms(configurationWrapper.getAbrConfiguration().maxDurationForQualityDecreaseUs)));
            // The abort and slope values are fixed here, while the buffer-degradation values and
            // the switching durations come from the ABR configuration, converted from microseconds
            // to milliseconds.
            cfg.put("abortedDownloadPenalty", "0.2");
            cfg.put("abortedDownloadRecovery", "0.05");
            cfg.put("bufferDegradationPenalty", String.valueOf(configurationWrapper.getAbrConfiguration().degradationPenalty));
            cfg.put("bufferDegradationRecovery", String.valueOf(configurationWrapper.getAbrConfiguration().degradationRecovery));
            cfg.put("bufferDegradationSampleSize", String.valueOf(configurationWrapper.getAbrConfiguration().minDegradationSamples));
            cfg.put("bufferDegregationSlope", "-0.05");
            cfg.put("bandwidthFractionWhenBelowMinDuration", "1.0");
            cfg.put("permitMultipleAborts", "false");

            // The library reports failure through the return value; on failure the algorithm keeps
            // working but every selection falls back to index 0.
            boolean success = commonAbr.create("NBA", cfg);

            if (!success) {
                Log.e(TAG, "Can't create common NBA algorithm, the ABR will not work");
                commonAbr = null;
            }
        }

        @Override
        @NonNull
        BandwidthMeter getBandwidthMeter() {
            return bandwidthMeter;
        }

        @Override
        public AbrSelection updateSelectedTrack(
                long playbackPositionUs,
                long bufferedDurationUs,
                long nowMs,
                MediaChunkIterator[] mediaChunkIterators) {

            // A fresh State is built on each call, keeping the current index, switch count and
            // buffer size of the previous one, with formats added from the last player index
            // down to 0, so library index 0 is the player's last, lowest-bitrate track.
            State previousState = state;
            state = new State();
            if (previousState != null) {
                state.setCurrentBitrateIdx(previousState.getCurrentBitrateIdx());
                state.setQualitySwitchCount(previousState.getQualitySwitchCount());
                state.setCurrentBufferSizeMs(previousState.getCurrentBufferSizeMs());
            }
            for (int i = videoTrackSelection.length - 1; i >= 0; i--) {
                com.branovex.abr.gen.Format format = toCommonAbrFormat(videoTrackSelection.getFormat(i));
                state.addFormat(format);
            }

            if (commonAbr == null) {
                // The fallback result uses reason 0 and no estimate, so nothing is reported as
                // adaptive while the library is missing.
                return new AbrSelection(0, 0, "No C-ABR library loaded", C.LENGTH_UNSET);
            }

            BitrateInfo bitrateInfo = bandwidthMeter.getEstimateBitrateInfo();
            // Initial rules apply while the meter still reports its default estimate, or always
            // when keepInitialSelection is set; each branch stores the reversed index in the State
            // so the library starts from the same track.
            if (bitrateInfo.getIsDefault() || configurationWrapper.getAbrConfiguration().keepInitialSelection) {
                synchronized (this) {
                    // initial selection is manual
                    if (configurationWrapper.getAbrConfiguration().initialTrackSelection == -1000) {
                        // Player index length - 1 is the lowest bitrate, which is library index 0.
                        state.setCurrentBitrateIdx(0);
                        return new AbrSelection(videoTrackSelection.tracks.length - 1, C.SELECTION_REASON_INITIAL,
                                "Manual initial Lowest Quality", C.LENGTH_UNSET);
                    } else if (configurationWrapper.getAbrConfiguration().initialTrackSelection == -2000) {
                        // Player index 0 is the highest bitrate, which is library index length -
                        // 1.
                        state.setCurrentBitrateIdx(videoTrackSelection.tracks.length - 1);
                        return new AbrSelection(0, C.SELECTION_REASON_INITIAL,
                                "Manual initial Highest Quality", C.LENGTH_UNSET);
                    } else if (configurationWrapper.getAbrConfiguration().initialTrackSelection >= 0) {
                        if (configurationWrapper.getAbrConfiguration().initialTrackSelection < videoTrackSelection.tracks.length) {
                            // For four tracks, an initial index of 1 becomes library index 2; an
                            // index past the end is stored as library 0 but still returned
                            // unchanged as the player index.
                            state.setCurrentBitrateIdx(videoTrackSelection.tracks.length - 1 - configurationWrapper.getAbrConfiguration().initialTrackSelection);
                        } else {
                            Log.w(TAG, "Can not translate initial track selection " + configurationWrapper.getAbrConfiguration().initialTrackSelection +
                                    " to valid format. Using index 0 for internal selection");
                            state.setCurrentBitrateIdx(0);
                        }
                        return new AbrSelection(configurationWrapper.getAbrConfiguration().initialTrackSelection, C.SELECTION_REASON_INITIAL,
                                "Manual initial Index " + configurationWrapper.getAbrConfiguration().initialTrackSelection, C.LENGTH_UNSET);
                    }
                }
            }

            final long bitrateEstimate = bandwidthMeter.getBitrateEstimate();

            // A pending abort wins over a new evaluation: its index is returned with the fixed
            // reason 10100 and the library is not asked again on this call.
            if (abortIndex >= 0) {
                synchronized (this) {
                    // Make sure that we keep the value as will be overwritten by the abortDownload function
                    long e = abortIndex;
                    if (e != state.getCurrentBitrateIdx()) {
                        state.setQualitySwitchCount(state.getQualitySwitchCount() + 1);
                    }
                    state.setPreviousBitrateIdx(state.getCurrentBitrateIdx());
                    state.setCurrentBitrateIdx((int) e);
                    abortIndex = -1;
                    return new AbrSelection(fromCommonAbrIndex(e), 10100, "C-ABR " + state.getTriggerReason(), bitrateEstimate);
                }
            }

            // The first iterator that yields a chunk with valid times sets the chunk length, for
            // example a start of 4000000 us and an end of 6000000 us gives 2000 ms.
            if (mediaChunkIterators != null) {
                for (MediaChunkIterator mediaChunkIterator : mediaChunkIterators) {
                    if (mediaChunkIterator != null) {
                        if (mediaChunkIterator.next()) {
                            long start = mediaChunkIterator.getChunkStartTimeUs();
                            long end = mediaChunkIterator.getChunkEndTimeUs();
                            if (start >= 0 && end >= 0) {
                                // valid
                                chunkLengthMs = (end - start) / 1000;
                                break;
                            }
                        }
                    }
                }
            }

            // The State is filled and evaluated under the same lock as abortDownload, since both
            // run on different paths and write the same State object.
            synchronized (this) {
                boolean seeking = false;
                long duration = C.TIME_UNSET;
                boolean rebuffer = false;
                boolean playing = true;

                PlayerController pc = configurationWrapper.playerController;
                if (pc != null) {
                    seeking = pc.isSeeking();
                    duration = getDurationMs();
                    // Playing counts as true in both the pausing and playing states, and
                    // rebuffering forces the current buffer to 0 below; without a PlayerController
                    // the defaults say playing and not seeking.
                    rebuffer = pc.getPlayerState() == PlayerController.State.Buffering;
                    playing = pc.getPlayerState() == PlayerController.State.Pausing
                            || pc.getPlayerState() == PlayerController.State.Playing;
                }

                state.setIsSeeking(seeking);
                state.setPlaybackSpeed(configurationWrapper.getPlaybackSpeed());
                // Durations handed to the library are in milliseconds; a timeline with no duration
                // is passed as a seek range end of 0.
                state.setMaxBufferSizeMs(configurationWrapper.getBufferConfiguration().highMediaTimeMs);
                state.setSeekRangeEndMs(duration != C.TIME_UNSET ? duration : 0);
                state.setSafeBufferSizeMs(TimeUtils.us2ms(configurationWrapper.getAbrConfiguration().safeBufferSizeUs));
                state.setChunkLengthMs(chunkLengthMs);
                state.setDownloadTimeFactor(configurationWrapper.getAbrConfiguration().downloadTimeFactor);
                state.setNowMs(nowMs);
                // The previous current buffer becomes the last buffer before the new value is
                // written, so the library can compare the two.
                state.setLastBufferSizeMs(state.getCurrentBufferSizeMs());
                state.setIsPlaying(playing);
                state.setPlayheadMs(TimeUtils.us2ms(playbackPositionUs));
                if (rebuffer) {
                    state.setCurrentBufferSizeMs(0);
                } else {
                    state.setCurrentBufferSizeMs(TimeUtils.us2ms(bufferedDurationUs));
                }

                state.setLastSegmentDownloadMs(bandwidthMeter.getLastSegmentDownloadMs());

                // Evaluate the index according to the state
                long e = commonAbr.evaluate(state, bandwidthMeter.getCommonABRBandwidthMeter());

                // A run without chunk iterators, such as from the constructor or
                // evaluateQueueSize, resets the library's evaluation counter.
                if (mediaChunkIterators == null) {
                    state.setEvaluationCounter(0);
                }
                // Aborted downloads are counted only until the next full evaluation.
                state.setAbortedDownloadCount(0);
                // The switch counter grows only when the library picks a different index than the
                // current one stored in the State.
                if (e != state.getCurrentBitrateIdx()) {
                    state.setQualitySwitchCount(state.getQualitySwitchCount() + 1);
                }
                state.setPreviousBitrateIdx(state.getCurrentBitrateIdx());
                state.setCurrentBitrateIdx((int) e);
                // The library index is reversed into the player order, and a default estimate
                // marks the result as initial with no bitrate.
                return new AbrSelection(fromCommonAbrIndex(e),
                        bitrateInfo.getIsDefault() ? C.SELECTION_REASON_INITIAL : C.SELECTION_REASON_ADAPTIVE,
                        "C-ABR " + state.getTriggerReason(), bitrateInfo.getIsDefault() ? C.LENGTH_UNSET : bitrateEstimate);
            }
        }

        /**
         * Fills the State from the live PlayerController values and asks the library whether to
         * drop the current download; a different index with a trigger reason is remembered in
         * abortIndex and returns true.
         */
        @Override
        public boolean abortDownload(long totalBytes, long bytesLoaded, long elapsedDelta) {
            long bufferedDuration = 0;

            PlayerController pc = configurationWrapper.playerController;
            if (pc != null) {
                bufferedDuration = pc.getBufferSizeTime();

                // A negative buffered time from the PlayerController means no usable buffer value
                // yet, so no abort is considered.
                if (bufferedDuration < 0) {
                    // Buffer not in a usable state
                    return false;
                }
            }

            synchronized (this) {
                boolean seeking = false;
                long duration = C.TIME_UNSET;

                if (pc != null) {
                    seeking = pc.isSeeking();
                    duration = getDurationMs();
                }

                state.setIsSeeking(seeking);
                state.setPlaybackSpeed(configurationWrapper.getPlaybackSpeed());
                state.setMaxBufferSizeMs(configurationWrapper.getBufferConfiguration().highMediaTimeMs);
                state.setSeekRangeEndMs(duration != C.TIME_UNSET ? duration : 0);
                state.setSafeBufferSizeMs(TimeUtils.us2ms(configurationWrapper.getAbrConfiguration().safeBufferSizeUs));
                state.setChunkLengthMs(chunkLengthMs);
                state.setDownloadTimeFactor(configurationWrapper.getAbrConfiguration().downloadTimeFactor);
                long nowMs = SystemClock.elapsedRealtime();
                state.setNowMs(nowMs);
                state.setLastBufferSizeMs(state.getCurrentBufferSizeMs());

                if (pc != null) {
                    state.setPlayheadMs(TimeUtils.us2ms(pc.getPosition()));
                    state.setCurrentBufferSizeMs(TimeUtils.us2ms(bufferedDuration));
                }

                state.setLastSegmentDownloadMs(bandwidthMeter.getLastSegmentDownloadMs());

                // Compared with the library's answer; without a loaded library the current index
                // is reused, so no abort can happen.
                int currentBitrateIndexInCommonABR = state.getCurrentBitrateIdx();

                long index = commonAbr != null ? commonAbr.abortDownload(state, bandwidthMeter.getCommonABRBandwidthMeter(),
                        totalBytes, bytesLoaded, elapsedDelta) : currentBitrateIndexInCommonABR;
                String triggerReason = state.getTriggerReason();

                // An index change without a trigger reason is only logged, never acted on.
                if (index != currentBitrateIndexInCommonABR && triggerReason != null) {
                    Log.w(TAG, "Abort download with trigger " + triggerReason + " buffer " + state.getCurrentBufferSizeMs() + " local " + bufferedDuration + " Estimate: " + StringUtils.stringForBitrate(bandwidthMeter.getEstimateBps()));
                    abortIndex = index;
                    return true;
                } else if (index != currentBitrateIndexInCommonABR && triggerReason == null) {
                    Log.w(TAG, "Ignoring abort request without a trigger reason. The abort wanted to switch from " + currentBitrateIndexInCommonABR + " to " + index);
                }
            }

            // Reached whenever no abort is requested, which also clears any earlier pending abort.
            abortIndex = -1;
            return false;
        }

        /**
         * Publishes this meter through the PlayerController's wrapper while enabled and removes it
         * on disable.
         */
        @Override
        public void enable() {
            if (configurationWrapper.playerController != null) {
                configurationWrapper.playerController.getBandwidthMeterWrapper().setDelegate(bandwidthMeter);
            }
        }

        @Override
        public void disable() {
            if (configurationWrapper.playerController != null) {
                configurationWrapper.playerController.getBandwidthMeterWrapper().setDelegate(null);
            }
        }

        /**
         * Only bitrate, width and height are passed to the library; codec and frame rate play no
         * part in its choice.
         */
        @NonNull
        private com.branovex.abr.gen.Format toCommonAbrFormat(@NonNull Format format) {
            com.branovex.abr.gen.Format f = new com.branovex.abr.gen.Format();
            f.setBitrate(format.bitrate);
            f.setHeight(format.height);
            f.setWidth(format.width);
            return f;
        }

        /**
         * Returns the duration of the window holding this period in milliseconds, or C.TIME_UNSET
         * for an empty timeline.
         */
        private long getDurationMs() {
            long duration = C.TIME_UNSET;
            if (!timeline.isEmpty()) {
                Timeline.Window window = new Timeline.Window();
                Timeline.Period period = new Timeline.Period();
                int windowIndex = timeline.getPeriodByUid(periodId.periodUid, period).windowIndex;
                timeline.getWindow(windowIndex, window);
                duration = window.getDurationMs();
            }
            return duration;
        }

        /**
         * Translates a common abr bitrate index back to the player internal index. Both use
         * reversed orders.
         */
        private int fromCommonAbrIndex(long index) {
            // Indexes outside the range are logged and clamped: negative ones to length - 1 and
            // too large ones to 0.
            if (index < 0) {
                Log.w(TAG, "Can not translate index " + index + " to format. Using highest quality index " + (videoTrackSelection.length - 1));
                return videoTrackSelection.length - 1;
            }

            if (index >= videoTrackSelection.length) {
                Log.w(TAG, "Can not translate index " + index + " to format. Using lowest quality index " + 0);
                return 0;
            }

            // For four tracks, library index 3 maps to player index 0 and library index 0 to
            // player index 3.
            return videoTrackSelection.length - 1 - (int) index;
        }
    }

    /**
     * Either fixes the selection to one track for trick play, or forwards every call to the normal
     * algorithm when the trick-play configuration allows adaptation.
     */
    private class TrickPlayAdaptation extends AbrAlgorithm {

        private final TrickplayConfiguration trickplayConfiguration;
        private AbrAlgorithm delegate;
        @NonNull
        private final BandwidthMeter delegateBandwidthMeter;
        private AbrSelection abrSelection;

        TrickPlayAdaptation(@NonNull VideoTrackSelection videoTrackSelection, @NonNull TrickplayConfiguration trickplayConfiguration, @NonNull AbrAlgorithm delegateAlgorithm) {
            super(videoTrackSelection);
            this.trickplayConfiguration = trickplayConfiguration;

            // if we are not using the real delegate we clean this reference
            if (trickplayConfiguration.trickplayTrack != null ||
                    trickplayConfiguration.speedupMode == TrickplayConfiguration.SpeedupMode.SEEK ||
                    (trickplayConfiguration.preferTrickPlayTracks && (trickplayConfiguration.maxTrackBitrate == 0 ||
                            trickplayConfiguration.maxTrackBitrate == Integer.MAX_VALUE))) {
                delegate = null;
            } else {
                this.delegate = delegateAlgorithm;
            }
            // The delegate's meter is kept even when the delegate is dropped, so the Factory can
            // still hand the same meter to later selections.
            this.delegateBandwidthMeter = delegateAlgorithm.getBandwidthMeter();
        }

        /**
         * Prefers the configured trick-play track when its format matches one here, otherwise
         * picks by maxTrackBitrate: 0 gives the last track, Integer.MAX_VALUE the first, any other
         * value the first track not above it.
         */
        AbrSelection selectInitialTrack() {
            int index = -1;
            int numFormats = videoTrackSelection.length();
            if (trickplayConfiguration.trickplayTrack != null) {
                Format format = trickplayConfiguration.trickplayTrack.getFormat();
                for (int i = 0; i < numFormats; i++) {
                    if (matches(format, videoTrackSelection.getFormat(i))) {
                        index = i;
                        break;
                    }
                }
            }

            if (index == -1) {
                if (trickplayConfiguration.maxTrackBitrate == 0) {
                    // Select the lowest available quality.
                    index = numFormats - 1;
                } else {
                    if (trickplayConfiguration.maxTrackBitrate == Integer.MAX_VALUE) {
                        index = 0;
                    } else {
                        index = numFormats - 1;
                        // For bitrates 4000000, 2000000 and 800000 and a limit of 3000000 the loop
                        // picks index 1; if every track is above the limit the last index remains.
                        for (int i = 0; i < numFormats; i++) {
                            if (videoTrackSelection.getFormat(i).bitrate <= trickplayConfiguration.maxTrackBitrate) {
                                index = i;
                                break;
                            }
                        }
                    }
                }
            }

            // Stored in this algorithm's own abrSelection field, not the outer selection's, so the
            // fixed choice is computed once per selection and reused.
            return abrSelection = new AbrSelection(index, C.SELECTION_REASON_TRICK_PLAY, "Trickplay selection", C.LENGTH_UNSET);
        }

        @Override
        void updateTrackSelection(@NonNull VideoTrackSelection videoTrackSelection) {
            super.updateTrackSelection(videoTrackSelection);
            // The fixed choice is computed again for the new selection, and the delegate reads
            // the same tracks.
            abrSelection = null;
            if (delegate != null) {
                delegate.updateTrackSelection(videoTrackSelection);
            }
        }

        @Override
        AbrSelection updateSelectedTrack(long playbackPositionUs, long bufferedDurationUs, long nowMs, MediaChunkIterator[] mediaChunkIterators) {
            // Without a delegate the choice computed for the current selection is returned on
            // every later call until another selection is set.
            if (delegate == null) {
                if (abrSelection == null) {
                    selectInitialTrack();
                }
                return abrSelection;
            } else {
                return delegate.updateSelectedTrack(playbackPositionUs, bufferedDurationUs, nowMs, mediaChunkIterators);
            }
        }

        @Override
        boolean abortDownload(long totalBytes, long bytesLoaded, long elapsedDelta) {
            // A fixed trick-play selection never aborts downloads.
            return delegate != null && delegate.abortDownload(totalBytes, bytesLoaded, elapsedDelta);
        }

        @Override
        void enable() {
            if (delegate != null) {
                delegate.enable();
            }
        }

        @Override
        void disable() {
            if (delegate != null) {
                delegate.disable();
            }
        }

        /**
         * Returns the delegate's meter even when no delegate is used, which may be null for the
         * iterating and flipping strategies.
         */
        @NonNull
        @Override
        BandwidthMeter getBandwidthMeter() {
            return delegateBandwidthMeter;
        }
    }

    /**
     * Builds VideoTrackSelections that share one ConfigurationWrapper and reuse one bandwidth
     * meter, so measurements carry over from one selection to the next.
     */
    public static final class Factory implements ExoTrackSelection.Factory {

        @NonNull
        private final ConfigurationWrapper configurationWrapper;

        /**
         * Remembers the meter last used so later selections start from the same measurements;
         * cleared by resetBandwidthMeter.
         */
        private @Nullable
        BandwidthMeter bandwidthMeter;

        /**
         * Without a PlayerController the selections use built-in default configuration and no
         * listeners, handler or renderer.
         */
        Factory() {
            this(null, null);

        }

        Factory(@Nullable PlayerController playerController, @Nullable Renderer renderer) {
            configurationWrapper = new ConfigurationWrapper(playerController, renderer);
        }

        /**
         * Reset the bandwidth meter state.
         */
        public void resetBandwidthMeter() {
            // The PlayerController's wrapper loses its delegate as well, so no stale estimate is
            // reported until a new selection is enabled.
            if (configurationWrapper.playerController != null) {
                configurationWrapper.playerController.getBandwidthMeterWrapper().setDelegate(null);
            }
            bandwidthMeter = null;
        }

        /**
         * Public entry that passes no meter, so the remembered one, if any, is reused.
         */
        public VideoTrackSelection createTrackSelection(TrackGroup group, @NonNull MediaSource.MediaPeriodId periodId, @NonNull Timeline timeline, int... tracks) {
            return createTrackSelection(group, null, periodId, timeline, tracks);
        }

        @NonNull
        @Override
        public ExoTrackSelection[] createTrackSelections(@NonNull ExoTrackSelection.Definition[] definitions, @NonNull BandwidthMeter bandwidthMeter,
                                                         @NonNull MediaSource.MediaPeriodId mediaPeriodId, @NonNull Timeline timeline) {
            // The media3 helper calls the adaptive factory for definitions it treats as adaptive,
            // and each such call goes through the same meter bookkeeping as a direct call.
            return TrackSelectionUtil.createTrackSelectionsForDefinitions(
                    definitions,
                    new TrackSelectionUtil.AdaptiveTrackSelectionFactory() {
                        @Override
                        public ExoTrackSelection createAdaptiveTrackSelection(
                                ExoTrackSelection.Definition definition) {
                            return createTrackSelection(
                                    definition.group, bandwidthMeter, mediaPeriodId, timeline, definition.tracks);
                        }
                    });
        }

        private VideoTrackSelection createTrackSelection(TrackGroup group, BandwidthMeter bandwidthMeter,
                                                         @NonNull MediaSource.MediaPeriodId periodId, @NonNull Timeline timeline, int... tracks) {
            // A meter passed in replaces the remembered one; a null leaves the remembered one in
            // place.
            if (bandwidthMeter != null) {
                this.bandwidthMeter = bandwidthMeter;
            }
            VideoTrackSelection videoTrackSelection = new VideoTrackSelection(group, tracks, configurationWrapper, this.bandwidthMeter, periodId, timeline);
            // After construction the remembered meter becomes whatever the new selection's
            // algorithm actually uses, which may be a newly built one or null.
            this.bandwidthMeter = videoTrackSelection.getBandwidthMeter();
            return videoTrackSelection;
        }
    }


    /**
     * Runs the algorithm on the tracks that are neither excluded nor disabled and maps the
     * resulting index back to this selection.
     */
    @NonNull
    private AbrSelection runAlgorithm(long playbackPositionUs, long bufferedDurationUs, long nowMs,
                                      @Nullable MediaChunkIterator[] mediaChunkIterators) {
        // Defaults to the current index, which also becomes the result when every track is
        // excluded or disabled and no filter map exists.
        int mappedIndex = abrSelection.index;
        FilterInfo filterInfo = getFilterInfo(this);
        // When nothing is available the algorithm keeps pointing at the selection it was last
        // given.
        if (filterInfo.getFilteredTrackSelection() != null) {
            algorithm.updateTrackSelection(filterInfo.getFilteredTrackSelection());
        }
        AbrSelection selection = algorithm.updateSelectedTrack(playbackPositionUs, bufferedDurationUs, nowMs,
                mediaChunkIterators);
        // For tracks 0 to 3 with track 1 excluded, the map is 0, 2, 3, so a filtered result of 1
        // maps back to 2.
        if (filterInfo.getFilterMap() != null) {
            mappedIndex = filterInfo.getFilterMap().get(selection.index);
        }
        if (selection.index != mappedIndex) {
            // Any remapping also replaces the reason with the exclusion reason for the filtered
            // index while keeping the estimate, so in the example above the result is index 2 with
            // a new reason.
            selection = new AbrSelection(mappedIndex, blacklistReason(selection.index),
                    "Current selection blocklisted switch from " + selection.index + " to " + mappedIndex,
                    selection.bitrateEstimate);
        }
        return selection;
    }

    /**
     * Translates the quality track selection to the formats that are available by the track selection.
     * Mainly used to be able to translate back quality indexes coming from the renderers back to the
     * right MediaFormat
     */
    private FilterInfo getFilterInfo(@NonNull VideoTrackSelection videoTrackSelection) {
        // Both lists are filled in the same order, so position k in filterMap gives the original
        // index of filtered index k.
        List<Integer> filterMap = new ArrayList<>();
        List<Integer> availableTrackList = new ArrayList<>();

        long nowMs = SystemClock.elapsedRealtime();
        for (int i = 0; i < videoTrackSelection.length; i++) {
            // The exclusion check uses one timestamp for the whole scan, so all tracks are judged
            // at the same moment.
            if (!isTrackExcluded(i, nowMs) && !isTrackDisabled(i)) {
                filterMap.add(i);
                availableTrackList.add(videoTrackSelection.tracks[i]);
            }
        }
        int[] availableTracks = new int[availableTrackList.size()];
        for (int i = 0; i < availableTracks.length; i++) {
            availableTracks[i] = availableTrackList.get(i);
        }
        // With no selectable track no filtered selection is built and both fields of the result
        // are null.
        if (availableTrackList.isEmpty()) {
            return new FilterInfo(null, null);
        }
        // The copy runs the full constructor, building its own algorithm and initial choice, and
        // is only used as a read view for the outer algorithm.
        VideoTrackSelection filteredTrackSelection = new VideoTrackSelection(videoTrackSelection.group, availableTracks,
                videoTrackSelection.configurationWrapper, videoTrackSelection.getBandwidthMeter(),
                videoTrackSelection.periodId, videoTrackSelection.timeline);


        // Make sure that the current selection is copied to the new object if present in the selectable tracks
        int currentFilteredIndex = filterMap.indexOf(videoTrackSelection.abrSelection.index);
        // Carrying the current index over lets buffer-based rules compare against the track
        // actually playing; if that track was filtered out the copy keeps its own initial choice.
        if (currentFilteredIndex >= 0) {
            filteredTrackSelection.abrSelection = videoTrackSelection.abrSelection.copyWithIndex(currentFilteredIndex,
                    videoTrackSelection.abrSelection.reasonDescription);
        }

        return new FilterInfo(filteredTrackSelection, filterMap);
    }

    /**
     * Simple helper to hold both the filtered track selection and the mapping map
     */
    private static class FilterInfo {
        @Nullable
        private final VideoTrackSelection filteredTrackSelection;
        @Nullable
        private final List<Integer> filterMap;


        FilterInfo(@Nullable VideoTrackSelection filteredTrackSelection, @Nullable List<Integer> filterMap) {
            this.filteredTrackSelection = filteredTrackSelection;
            this.filterMap = filterMap;
        }

        /**
         * Track selection limited to the tracks that are neither excluded nor disabled. Null in
         * case no such track exists.
         */
        @Nullable
        public VideoTrackSelection getFilteredTrackSelection() {
            return filteredTrackSelection;
        }

        /**
         * Maps each index of the filtered track selection to the index in the original track
         * selection. Null if {@link #getFilteredTrackSelection()} is null.
         */
        @Nullable
        public List<Integer> getFilterMap() {
            return filterMap;
        }
    }

    /**
     * Frame rates are compared with exact float equality and codecs with a null-safe comparison,
     * so two formats differing only in language or id still match.
     */
    static boolean matches(Format f1, Format f2) {
        return f1.width == f2.width && f1.height == f2.height && f1.bitrate == f2.bitrate
                && Util.areEqual(f1.codecs, f2.codecs) && f1.frameRate == f2.frameRate;
    }

    /**
     * Shows the current buffer and, when a load control exists, its minimum and maximum buffer
     * durations.
     */
    @NonNull
    private static String bufferTimesToString(long bufferedDurationUs, @Nullable BranovexLoadControl loadControl) {
        if (loadControl != null) {
            return String.format("C:%s|Min:%s|Max:%s",
                    StringUtils.stringForTime(bufferedDurationUs, TimeUnit.MICROSECONDS),
                    StringUtils.stringForTime(loadControl.getMinBufferUs(), TimeUnit.MICROSECONDS),
                    StringUtils.stringForTime(loadControl.getMaxBufferUs(), TimeUnit.MICROSECONDS));
        }
        return String.format("C:%s", StringUtils.stringForTime(bufferedDurationUs, TimeUnit.MICROSECONDS));
    }

    /**
     * @param loadControl current loadControl
     * @return String representation of the current buffer fill level as a percentage of current allocation and the target buffer fill level.
     */
    @NonNull
    private static String loadControlToString(BranovexLoadControl loadControl) {
        String bufferStatString = null;
        if (loadControl != null && loadControl.getAllocator() != null) {
            int targetBufferSize = loadControl.getTargetBufferSize();
            // The fill is allocated bytes over the target size, for example 5 MB of 10 MB gives
            // 50.00%; the division is done in double, so a zero target yields Infinity or NaN
            // instead of an exception.
            double fillPercent = ((double) loadControl.getAllocator().getTotalBytesAllocated() / targetBufferSize) * 100;
            bufferStatString = StringUtils.format(Locale.ENGLISH, "%.2f%% C:%s|T:%s", fillPercent, StringUtils.stringForComputerSize(loadControl.getAllocator().getTotalBytesAllocated()), StringUtils.stringForComputerSize(targetBufferSize));
        }
        return bufferStatString != null ? bufferStatString : "";
    }

    private static String formatToString(Format format) {
        if (format == null) {
            return "Format{null}";
        }

        String format1 = StringUtils.format(Locale.ENGLISH,
                "%dx%d @ %s %s %.2f fps",
                format.width, format.height,
                StringUtils.stringForBitrate(format.bitrate),
                format.codecs, format.frameRate);
        // An empty string replaces a null result so the log line is always complete.
        return format1 != null ? format1 : "";
    }

    private void logFormatChange(long bufferedDurationUs) {
        AbrConfiguration cfg = configurationWrapper.getAbrConfiguration();
        BranovexLoadControl loadControl = configurationWrapper.getLoadControl();
        // Reads the current abrSelection, so it must run after the selection has been updated to
        // log the new choice.
        String logText = StringUtils.format(Locale.ENGLISH, "Track selection [T: %s (%s)] [BT: %s] [BM: %s] [BE: %s] [SB: %s/%s] [I: %d/%d] [F: %s]",
                SdkConsts.selectionReasonToString(abrSelection.reason), abrSelection.reasonDescription,
                bufferTimesToString(bufferedDurationUs, loadControl),
                loadControlToString(loadControl),
                bitrateToString(abrSelection.bitrateEstimate, cfg),
                StringUtils.stringForTime(cfg.minDurationForQualityIncreaseUs, TimeUnit.MICROSECONDS),
                StringUtils.stringForTime(cfg.maxDurationForQualityDecreaseUs, TimeUnit.MICROSECONDS),
                abrSelection.index, tracks.length, formatToString(getSelectedFormat()));

        Log.i(TAG, logText);
    }


    /**
     * A negative estimate is shown as the configured initial bitrate; otherwise the stored
     * effective value is scaled by 1 + (1 - fraction), for example 3000000 with fraction 0.75
     * prints 3750000.
     */
    private static String bitrateToString(long bitrateEstimate, AbrConfiguration cfg) {
        // Bitrate estimate and effective bit-rate
        String bitrateInfo = "UNKNOWN";
        if (bitrateEstimate < 0) {
            bitrateInfo = StringUtils.stringForBitrate(cfg.maxInitialBitrate) + " (Initial)";
        } else {
            String estimateString = StringUtils.format( Locale.ENGLISH,
                    "%s (Effective: %s Fraction: %.2f)",
                    StringUtils.stringForBitrate((long) (bitrateEstimate * (1.0 + (1.0 - cfg.bandwidthFraction)))),
                    StringUtils.stringForBitrate(bitrateEstimate), cfg.bandwidthFraction
            );
            if (estimateString != null) {
                bitrateInfo = estimateString;
            }
        }
        return bitrateInfo;
    }

    /**
     * Returns the first index whose format matches the manual one with matches, or C.INDEX_UNSET
     * after a warning when none does.
     */
    private int findManuallySelectedTrack(AbrConfiguration cfg) {
        if (cfg.manualSelection == null) return -1;

        int numFormats = length;
        for (int i = 0; i < numFormats; i++) {
            Format format = getFormat(i);
            if (matches(cfg.manualSelection,format)) {
                return i;
            }
        }

        Log.w(TAG, "No format matches manual format selection: " + formatToString(
                cfg.manualSelection));
        return C.INDEX_UNSET;
    }

    /**
     * Returns null for the iterating and flipping strategies, which is how the Factory learns that
     * no meter needs to be kept.
     */
    @Nullable
    private BandwidthMeter getBandwidthMeter() {
        return algorithm.getBandwidthMeter();
    }

    /**
     * Supplies configuration either live from a PlayerController, read on every call so changes
     * apply at once, or from defaults created once when no controller exists.
     */
    private static class ConfigurationWrapper {
        @Nullable
        private final PlayerController playerController;
        @Nullable
        private final BranovexLoadControl loadControl;
        @Nullable
        private final Handler playerHandler;
        @Nullable
        private final AbrConfiguration abrConfiguration;
        @Nullable
        private final BufferConfiguration bufferConfiguration;
        @Nullable
        private final Renderer renderer;
        /**
         * The selection enabled last; the common ABR meter's download progress is judged by it.
         */
        @Nullable
        private VideoTrackSelection enabledSelection;

        private ConfigurationWrapper(@Nullable PlayerController playerController, @Nullable Renderer renderer) {
            this.playerController = playerController;
            this.renderer = renderer;
            // The handler posts onto the player's looper, which is where the abort decision for
            // downloads is carried out.
            this.playerHandler = playerController != null ? new Handler(playerController.getPlayerLooper()) : null;
            // without a PlayerController we use our own default configuration
            if (playerController == null) {
                // These defaults are only used without a PlayerController; with one, the getters
                // below always read from the controller and these fields stay null.
                loadControl = new BranovexLoadControl(new BufferConfiguration());
                abrConfiguration = new AbrConfiguration.Builder().get();
                bufferConfiguration = new BufferConfiguration.Builder().get();
            } else {
                loadControl = null;
                abrConfiguration = null;
                bufferConfiguration = null;
            }
        }

        BranovexLoadControl getLoadControl() {
            return playerController != null ? playerController.getLoadControl() : loadControl;
        }

        com.branovex.android.player.AbrConfiguration getAbrConfiguration() {
            return playerController != null ? playerController.getAbrConfiguration() : abrConfiguration;
        }

        com.branovex.android.player.BufferConfiguration getBufferConfiguration() {
            return playerController != null ? playerController.getBufferConfiguration() : bufferConfiguration;
        }

        /**
         * Trick-play settings are returned only while the PlayerController reports trick-play
         * mode, and never without a controller.
         */
        TrickplayConfiguration getTrickplayConfiguration() {
            if (playerController == null) {
                return null;
            }
            return playerController.isTrickplayMode() ? playerController.getTrickplayConfiguration() : null;
        }

        /**
         * A speed of 1.0 is assumed without a PlayerController, so playout and media durations are
         * then equal.
         */
        float getPlaybackSpeed() {
            return playerController != null ? playerController.getSpeed() : 1.0F;
        }
    }
}
