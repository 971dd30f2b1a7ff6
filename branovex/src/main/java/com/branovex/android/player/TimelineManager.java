/*
 * Turns a media3 Timeline into the presto Timeline model, keeps both, and tracks DASH event
 * messages per PlayerConfig across timeline updates. onExoTimelineChanged first swaps in the new
 * timeline. It converts the timeline only when it differs from the stored one. It then walks the
 * presto windows, periods and event streams, keys each message by period start and id, and sorts
 * it against the previous update as new, modified, unchanged or dropped. Per-config changes go to
 * the EventStreamDifferencesListener, and the surviving messages become the baseline for the next
 * update. As a DefaultPositionProvider it forwards start position and snapping choices to an
 * optional InitialPositionProvider.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.MutableVideoTrack;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.android.player.models.hls.HlsDateRange;
import com.branovex.android.player.models.mpd.EventMessage;
import com.branovex.android.player.models.mpd.EventStream;
import com.branovex.media3.common.C;
import com.branovex.media3.common.Timeline;
import com.branovex.media3.exoplayer.DefaultPositionProvider;
import com.branovex.media3.exoplayer.dash.manifest.AdaptationSet;
import com.branovex.media3.exoplayer.dash.manifest.DashManifest;
import com.branovex.media3.exoplayer.dash.manifest.Period;
import com.branovex.media3.exoplayer.dash.manifest.Representation;
import com.branovex.media3.exoplayer.hls.HlsManifest;
import com.branovex.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import com.branovex.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist;
import com.branovex.media3.exoplayer.source.MediaSourceFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages the exoplayer {@link Timeline} and its presto representation.
 * <p>
 * It also acts as the default position provider for a {@link MediaSourceFactory}, delegating
 * to an {@link InitialPositionProvider} if one is set.
 */
class TimelineManager implements DefaultPositionProvider {
    /**
     * Messages seen in the last update, per config, keyed by ids of the form periodStartMs_id, or
     * periodStartMs_hashCode when the id is 0. A config is added only once it has had at least one
     * message, and it maps to null after all its messages are gone.
     */
    final Map<PlayerConfig, Map<String, EventMessage>> eventMessagesByConfig = new HashMap<>();
    /**
     * Receives per-config event changes; it is called only from updateEventMessages.
     */
    @NonNull
    private final EventStreamDifferencesListener eventStreamDifferencesListener;
    /**
     * When null, getDefaultPosition returns C.TIME_UNSET and snapToSegmentStart falls back to the
     * interface default.
     */
    @Nullable
    InitialPositionProvider delegate;
    /**
     * Last timeline passed to updateTimeline, compared against each new one to skip reconverting
     * an equal timeline; it is Timeline.EMPTY after reset.
     */
    @NonNull
    com.branovex.media3.common.Timeline exoTimeline;
    /**
     * Converted form of exoTimeline; updateTimeline always assigns the two together.
     */
    @NonNull
    com.branovex.android.player.models.Timeline prestoTimeline;

    TimelineManager(@Nullable InitialPositionProvider delegate, @NonNull EventStreamDifferencesListener eventStreamDifferencesListener) {
        this.eventStreamDifferencesListener = eventStreamDifferencesListener;
        reset();
        setPositionProviderDelegate(delegate);
    }

    /**
     * Clears the stored messages without notifying the listener, so after a reset every message in
     * the next timeline is reported as new and none as dropped.
     */
    void reset() {
        eventMessagesByConfig.clear();
        updateTimeline(null);
    }

    @Nullable
    InitialPositionProvider getProvider() {
        return delegate;
    }

    /**
     * getDefaultPosition and snapToSegmentStart read this field on every call, so a change takes
     * effect at once. A delegate set after setInitialPositionProvider skipped the factory does not
     * register this with it.
     */
    void setPositionProviderDelegate(@Nullable InitialPositionProvider delegate) {
        this.delegate = delegate;
    }

    void setInitialPositionProvider(@NonNull MediaSourceFactory factory) {
        // We only set the position provider on the factory if there is an actual delegate.
        if(getProvider() != null) {
            // Passing this rather than the delegate means the media3 timeline is converted to the
            // presto form before the delegate is asked.
            factory.setInitialPositionProvider(this);
        }
    }

    /**
     * Order matters: updateTimeline must run first because updateEventMessages reads
     * prestoTimeline. An equal timeline keeps the cached prestoTimeline, so its messages match
     * their stored ids and normally no callback fires.
     */
    void onExoTimelineChanged(@NonNull com.branovex.media3.common.Timeline timeline) {
        updateTimeline(timeline);
        updateEventMessages();
    }

    private void updateEventMessages() {
        // Filled per config during the walk, and read for notifications only after all windows are
        // processed.
        Map<PlayerConfig, EventStreamDifferences> eventDifferences = new HashMap<>();
        // Build new events
        for (com.branovex.android.player.models.Timeline.Window prestoWindow : prestoTimeline.getWindows()) {
            PlayerConfig config = prestoWindow.getConfig();
            // Let's find the current ones
            Map<String, EventMessage> oldMessagesForConfig = eventMessagesByConfig.get(config);
            // The builder copies the old map and removes each id met in this update from the copy,
            // so whatever is left at get() is the set of dropped messages.
            EventStreamDifferences.Builder differencesBuilder = new EventStreamDifferences.Builder(oldMessagesForConfig);

            for (com.branovex.android.player.models.Timeline.Period prestoPeriod : prestoWindow.getPeriods()) {
                for (EventStream eventStream : prestoPeriod.getEventStreams()) {
                    for (EventMessage eventMessage : eventStream.getEvents()) {

                        StringBuilder idBuilder = new StringBuilder();
                        // Example: a window starting at 5,000 ms with a period 2,000,000 us into
                        // it gives 7,000 ms, so a message with id 7 gets the key 7000_7.
                        final long periodStartMs = prestoWindow.getWindowStartTimeMs() + C.usToMs(prestoPeriod.getPositionInWindowUs());
                        idBuilder
                                .append(periodStartMs)
                                .append('_');

                        // An id of 0 is treated as absent and replaced by the message's hashCode,
                        // so such messages match a stored one only while their hashCode stays the
                        // same.
                        if (eventMessage.getId() != 0) { // use real id if present.
                            idBuilder.append(eventMessage.getId());
                        } else { // otherwise hash the data
                            idBuilder.append(eventMessage.hashCode());
                        }
                        String id = idBuilder.toString();
                        // Matching is by key first and by equals second. The same key with equal
                        // content is unchanged, the same key with different content is modified,
                        // and an unknown key is new.
                        if (oldMessagesForConfig != null && oldMessagesForConfig.containsKey(id)) {
                            EventMessage oldMessage = oldMessagesForConfig.get(id);
                            if (!eventMessage.equals(oldMessage)) { // modified
                                differencesBuilder.addModifiedEvent(id, eventMessage);
                            } else { // unchanged
                                differencesBuilder.unchangedEvent(id);
                            }
                        } else {
                            differencesBuilder.addNewEvent(id, eventMessage);
                        }
                    }
                }
            }
            EventStreamDifferences differences = differencesBuilder.get();
            eventDifferences.put(config, differences);

            Map<String, EventMessage> updatedEvents = differences.getResultingEvents();
            // Nothing is stored for a config that had no messages before and has none now. A
            // config that lost all its messages is stored with null, so its old messages are not
            // reported as dropped again.
            if (oldMessagesForConfig != null || updatedEvents != null) {
                eventMessagesByConfig.put(config, updatedEvents);
            }
        }

        // Iterating the stored map means only configs that have had messages are considered. A
        // config with no window in this timeline has no differences entry and gets no callback.
        for (Map.Entry<PlayerConfig, Map<String, EventMessage>> playerConfigMapEntry : eventMessagesByConfig.entrySet()) {
            PlayerConfig config = playerConfigMapEntry.getKey();
            EventStreamDifferences differences = eventDifferences.get(config);
            // Fires only when at least one message was added, dropped or modified; updates where
            // every message is unchanged stay silent.
            if (differences != null && (!differences.newEvents.isEmpty() || !differences.droppedEvents.isEmpty() || !differences.modifiedEvents.isEmpty())) {
                eventStreamDifferencesListener.onEventStreamDifferences(
                        config,
                        differences.newEvents.values(),
                        differences.droppedEvents.values(),
                        differences.modifiedEvents.values());
            }
        }
    }

    /**
     * A null timeline resets both fields to EMPTY. The presto form is built before exoTimeline is
     * assigned, so if the conversion throws, both fields keep their previous, matching values.
     */
    void updateTimeline(@Nullable com.branovex.media3.common.Timeline timeline) {
        if (timeline == null) {
            this.exoTimeline = com.branovex.media3.common.Timeline.EMPTY;
            this.prestoTimeline = com.branovex.android.player.models.Timeline.EMPTY;
        } else if(!timeline.equals(this.exoTimeline)) {
            this.prestoTimeline = toPrestoTimeline(timeline);
            this.exoTimeline = timeline;
        }
    }

    @NonNull
    com.branovex.android.player.models.Timeline getPrestoTimeline() {
        return this.prestoTimeline;
    }

    /**
     * Converts the timeline it is given rather than using prestoTimeline, so the delegate sees the
     * argument even when it differs from the stored one. C.TIME_UNSET covers a delegate cleared
     * after this was registered with a factory.
     */
    @Override
    public long getDefaultPosition(@NonNull com.branovex.media3.common.Timeline timeline) {
        if (delegate == null) {
            return C.TIME_UNSET;
        }

        long initialPositionUs = delegate.getInitialPositionUs(toPrestoTimeline(timeline));
        return fromPrestoInitialPosition(initialPositionUs);
    }

    @Override
    public boolean snapToSegmentStart() {
        if (delegate == null) { // use the default snap to segment start behavior
            return DefaultPositionProvider.super.snapToSegmentStart();
        }
        return delegate.snapToSegmentStart();
    }

    /**
     * Returns its argument unchanged in both branches; C.TIME_UNSET passes through as is.
     */
    static long fromPrestoInitialPosition(long initialPosition) {
        return initialPosition == C.TIME_UNSET
                ? C.TIME_UNSET
                : initialPosition;
    }

    /**
     * Works in two passes: first one Window.Builder per media3 window, then each period is
     * converted and attached to the builder at its windowIndex. Windows are built last so they
     * contain their periods, and the w and p holders are reused by every getWindow and getPeriod
     * call.
     */
    static com.branovex.android.player.models.Timeline toPrestoTimeline(com.branovex.media3.common.Timeline timeline) {
        if (timeline == null || timeline.isEmpty()) {
            return com.branovex.android.player.models.Timeline.EMPTY;
        }
        // First we need to create windows
        com.branovex.media3.common.Timeline.Window w = new com.branovex.media3.common.Timeline.Window();
        com.branovex.media3.common.Timeline.Period p = new com.branovex.media3.common.Timeline.Period();

        com.branovex.android.player.models.Timeline.Builder timelineBuilder = new com.branovex.android.player.models.Timeline.Builder();
        List<com.branovex.android.player.models.Timeline.Window.Builder> windowBuilders = new ArrayList<>();
        for (int i = 0; i < timeline.getWindowCount(); i++) {
            timeline.getWindow(i, w);
            // w.tag must be a PlayerConfig or null, otherwise the cast throws ClassCastException.
            windowBuilders.add(new com.branovex.android.player.models.Timeline.Window.Builder()
                    .durationUs(w.durationUs)
                    .dynamic(w.isDynamic)
                    .positionInFirstPeriodUs(w.positionInFirstPeriodUs)
                    .defaultPositionUs(w.defaultPositionUs)
                    .startTimeMs(w.windowStartTimeMs)
                    .config((PlayerConfig) w.tag));
        }

        long firstPeriodStartUs = C.TIME_UNSET;
        for (int i = 0; i < timeline.getPeriodCount(); i++) {
            // Passing true fills p.id, which becomes the presto period id.
            timeline.getPeriod(i, p, true);
            com.branovex.android.player.models.Timeline.Period.Builder periodBuilder = new com.branovex.android.player.models.Timeline.Period.Builder();
            // Reloads the owning window into w, because the manifest and firstPeriodIndex used
            // below come from the period's window.
            timeline.getWindow(p.windowIndex, w);

            if (w.manifest instanceof DashManifest) {
                DashManifest dashManifest = (DashManifest) w.manifest;
                // Index within the DASH manifest: the global period index minus the window's first
                // period index. Example: with firstPeriodIndex 3 and i 5, manifest period 2 is
                // read.
                int localPeriodIndex = i - w.firstPeriodIndex;
                Period dashPeriod = dashManifest.getPeriod(localPeriodIndex);
                if (firstPeriodStartUs == C.TIME_UNSET) {
                    firstPeriodStartUs = p.getPositionInWindowUs();
                }
                periodBuilder.positionInWindowUs(p.getPositionInWindowUs());

                List<VideoTrack> videoTracks = new ArrayList<>();
                List<AudioTrack> audioTracks = new ArrayList<>();
                List<SubtitleTrack> subtitleTracks = new ArrayList<>();

                for (int adaptationSetIdx = 0, adaptationSetCnt = dashPeriod.adaptationSets.size()
                     ; adaptationSetIdx < adaptationSetCnt; adaptationSetIdx++) {
                    AdaptationSet adaptationSet = dashPeriod.adaptationSets.get(adaptationSetIdx);
                    // Each audio or text representation becomes its own track, while a video
                    // adaptation set becomes one track with a quality per representation. Other
                    // adaptation set types are skipped, and group and track indices record the
                    // position in the manifest.
                    switch (adaptationSet.type) {
                        case C.TRACK_TYPE_AUDIO: {
                            for (int rIdx = 0, repCnt = adaptationSet.representations.size()
                                 ; rIdx < repCnt; rIdx++) {
                                Representation representation = adaptationSet.representations.get(rIdx);
                                // Every audio track carries the duration of its DASH period.
                                AudioTrack track = new AudioTrack(
                                        dashManifest.getPeriodDurationUs(localPeriodIndex),
                                        representation.format);
                                track.setOriginalGroupIndex(adaptationSetIdx);
                                track.setOriginalTrackIndex(rIdx);
                                audioTracks.add(track);
                            }
                        }
                        break;
                        case C.TRACK_TYPE_VIDEO: {
                            MutableVideoTrack videoTrack = new MutableVideoTrack(
                                    dashManifest.getPeriodDurationUs(localPeriodIndex));
                            videoTrack.setOriginalGroupIndex(adaptationSetIdx);

                            for (int rIdx = 0, repCnt = adaptationSet.representations.size()
                                 ; rIdx < repCnt; rIdx++) {
                                Representation representation = adaptationSet.representations.get(rIdx);
                                VideoTrackQuality tq = new VideoTrackQuality(representation.format);
                                tq.setOriginalGroupIndex(adaptationSetIdx);
                                tq.setOriginalTrackIndex(rIdx);
                                videoTrack.addQuality(tq);
                            }

                            videoTracks.add(videoTrack);
                        }
                        break;
                        case C.TRACK_TYPE_TEXT: {
                            for (int rIdx = 0, repCnt = adaptationSet.representations.size()
                                 ; rIdx < repCnt; rIdx++) {
                                Representation representation = adaptationSet.representations.get(rIdx);
                                SubtitleTrack subt = new SubtitleTrack(representation.format);
                                subt.setOriginalGroupIndex(adaptationSetIdx);
                                subt.setOriginalTrackIndex(rIdx);
                                subtitleTracks.add(subt);
                            }
                        }
                        break;
                    }
                }

                // read manifest specific stuff from tracks into presto track descriptors
                ExtendedTrackSelector.setTrackDescriptors(dashPeriod, videoTracks);
                ExtendedTrackSelector.setTrackDescriptors(dashPeriod, audioTracks);
                ExtendedTrackSelector.setTrackDescriptors(dashPeriod, subtitleTracks);


                for (AudioTrack t : audioTracks) {
                    periodBuilder.addAudioTrack(t);
                }
                for (VideoTrack t : videoTracks) {
                    periodBuilder.addVideoTrack(t);
                }
                for (SubtitleTrack t : subtitleTracks) {
                    periodBuilder.addSubtitleTrack(t);
                }
                periodBuilder.addDescriptors(ExtendedTrackSelector.getPeriodDescriptors(dashPeriod));

                // Event streams are read only for DASH periods, and these are what
                // updateEventMessages compares between updates.
                periodBuilder.addEventStreams(getEventStreams(dashPeriod));
            } else if (w.manifest instanceof HlsManifest) {
                HlsManifest hlsManifest = (HlsManifest) w.manifest;


                if (firstPeriodStartUs == C.TIME_UNSET) {
                    firstPeriodStartUs = p.getPositionInWindowUs();
                }
                periodBuilder.positionInWindowUs(p.getPositionInWindowUs());

                List<VideoTrack> videoTracks = new ArrayList<>();
                List<AudioTrack> audioTracks = new ArrayList<>();
                List<SubtitleTrack> subtitleTracks = new ArrayList<>();
                // HLS tracks take their duration from the media playlist and get no group or track
                // indices. Audio renditions become audio tracks, all video renditions become
                // qualities of one video track, and closed-caption renditions become subtitle
                // tracks.
                for (HlsMultivariantPlaylist.Rendition audio : hlsManifest.multivariantPlaylist.audios) {
                    AudioTrack track = new AudioTrack(hlsManifest.mediaPlaylist.durationUs, audio.format);
                    audioTracks.add(track);
                }

                // This single video track is added even when there are no video renditions, and
                // then it has no qualities.
                MutableVideoTrack videoTrack = new MutableVideoTrack(hlsManifest.mediaPlaylist.durationUs);
                for (HlsMultivariantPlaylist.Rendition video : hlsManifest.multivariantPlaylist.videos) {
                    VideoTrackQuality tq = new VideoTrackQuality(video.format);
                    // The rendition name serves as the quality id.
                    tq.setId(video.name);
                    videoTrack.addQuality(tq);
                }
                videoTracks.add(videoTrack);

                for (HlsMultivariantPlaylist.Rendition closedCaption : hlsManifest.multivariantPlaylist.closedCaptions) {
                    SubtitleTrack subt = new SubtitleTrack(closedCaption.format);
                    subtitleTracks.add(subt);
                }

                for (AudioTrack t : audioTracks) {
                    periodBuilder.addAudioTrack(t);
                }
                periodBuilder.addVideoTrack(videoTrack);
                for (SubtitleTrack t : subtitleTracks) {
                    periodBuilder.addSubtitleTrack(t);
                }

                // Date ranges come from the media playlist, not from the multivariant playlist.
                periodBuilder.addDateRanges(getDateRanges(hlsManifest.mediaPlaylist));

            }

            // Applied to every period; for a manifest that is neither DASH nor HLS these are the
            // only fields set, and positionInWindowUs is not set.
            com.branovex.android.player.models.Timeline.Period period = periodBuilder
                    .id(p.id)
                    .windowIndex(p.windowIndex)
                    .durationUs(p.durationUs)
                    .get();
            // Relies on windowBuilders being indexed by window index, as built in the first pass.
            windowBuilders.get(p.windowIndex).addPeriod(period);
        }
        for (com.branovex.android.player.models.Timeline.Window.Builder wb : windowBuilders) {
            timelineBuilder.addWindow(wb.get());
        }

        return timelineBuilder.get();
    }

    /**
     * Copies each media3 DateRange field by field into an HlsDateRange, keeping playlist order.
     */
    private static List<HlsDateRange> getDateRanges(HlsMediaPlaylist mediaPlaylist) {
        List<HlsDateRange> dateRanges = new ArrayList<>(mediaPlaylist.dateRanges.size());
        for (HlsMediaPlaylist.DateRange dateRange : mediaPlaylist.dateRanges) {
            dateRanges.add(new HlsDateRange(dateRange.id, dateRange.startTimeUs, dateRange.className, dateRange.cue, dateRange.endTimeUs, dateRange.durationSec, dateRange.plannedDuration,
                    dateRange.scte35cmd, dateRange.scte35in, dateRange.scte35out, dateRange.clientAttributes));
        }
        return dateRanges;
    }

    @NonNull
    private static List<EventStream> getEventStreams(@NonNull Period dashPeriod) {
        List<EventStream> eventStreams = new ArrayList<>(dashPeriod.eventStreams.size());
        for (com.branovex.media3.exoplayer.dash.manifest.EventStream exoEventStream : dashPeriod.eventStreams) {
            EventStream.Builder esBuilder = new EventStream.Builder(exoEventStream.schemeIdUri, exoEventStream.value);
            esBuilder.timescale(exoEventStream.timescale);
            esBuilder.presentationTimeOffset(exoEventStream.presentationTimeOffset);

            List<Long> presentationTimes = new ArrayList<>(exoEventStream.presentationTimesUs.length);
            for (int i = 0; i < exoEventStream.presentationTimesUs.length; i++) {
                presentationTimes.add(exoEventStream.presentationTimesUs[i]);
            }
            esBuilder.addPresentationTimesUs(presentationTimes);

            List<EventMessage> eventMessages = new ArrayList<>(exoEventStream.events.length);
            for (com.branovex.media3.extractor.metadata.emsg.EventMessage exoEventMessage : exoEventStream.events) {
                EventMessage.Builder emBuilder = new EventMessage.Builder();
                emBuilder.durationMs(exoEventMessage.durationMs);
                emBuilder.id(exoEventMessage.id);
                emBuilder.schemeIdUri(exoEventMessage.schemeIdUri);
                emBuilder.value(exoEventMessage.value);
                emBuilder.messageData(exoEventMessage.messageData);
                eventMessages.add(emBuilder.get());
            }
            esBuilder.addEvents(eventMessages);

            eventStreams.add(esBuilder.get());
        }
        return eventStreams;
    }

    /**
     * Called at most once per config per timeline update, with the three collections taken from
     * that update's differences.
     */
    interface EventStreamDifferencesListener {
        void onEventStreamDifferences(@NonNull PlayerConfig playerConfig, @NonNull Collection<EventMessage> newEvents, @NonNull Collection<EventMessage> droppedEvents, @NonNull Collection<EventMessage> modifiedEvents);
    }

    /**
     * Result of one comparison for one config. Each message sits in one of four maps keyed by the
     * id built in updateEventMessages, and droppedEvents holds the previous messages whose ids did
     * not appear again.
     */
    private final static class EventStreamDifferences {
        @NonNull
        final Map<String, EventMessage> newEvents;
        @NonNull
        final Map<String, EventMessage> droppedEvents;
        @NonNull
        final Map<String, EventMessage> modifiedEvents;
        @NonNull
        final Map<String, EventMessage> unchangedEvents;

        private EventStreamDifferences(@NonNull Map<String, EventMessage> newEvents, @NonNull Map<String, EventMessage> droppedEvents, @NonNull Map<String, EventMessage> modifiedEvents, @NonNull Map<String, EventMessage> unchangedEvents) {
            this.newEvents = newEvents;
            this.droppedEvents = droppedEvents;
            this.modifiedEvents = modifiedEvents;
            this.unchangedEvents = unchangedEvents;
        }

        /**
         * Returns null when no message survives, and that null is what gets stored for the config.
         * If an id landed in more than one map, the later putAll wins: unchanged over modified
         * over new.
         */
        @Nullable
        Map<String, EventMessage> getResultingEvents() {
            if (newEvents.isEmpty() && modifiedEvents.isEmpty() && unchangedEvents.isEmpty()) {
                return null;
            }
            Map<String, EventMessage> resultingEvents = new HashMap<>();
            resultingEvents.putAll(newEvents);
            resultingEvents.putAll(modifiedEvents);
            resultingEvents.putAll(unchangedEvents);
            return resultingEvents;
        }

        /**
         * oldEvents starts as a copy of the previous messages and shrinks as each id is reported,
         * so what remains at get() is dropped.
         */
        static final class Builder {

            @NonNull
            final Map<String, EventMessage> newEvents = new HashMap<>();

            @NonNull
            final Map<String, EventMessage> oldEvents = new HashMap<>();

            @NonNull
            final Map<String, EventMessage> modifiedEvents;

            @NonNull
            final Map<String, EventMessage> unchangedEvents;

            /**
             * Copying keeps the removals below from touching the map stored in
             * eventMessagesByConfig.
             */
            Builder(@Nullable Map<String, EventMessage> oldEvents) {
                if (oldEvents != null) {
                    this.oldEvents.putAll(oldEvents);
                }
                this.modifiedEvents = new HashMap<>();
                this.unchangedEvents = new HashMap<>();
            }

            @NonNull
            Builder addNewEvent(@NonNull String id, @NonNull EventMessage event) {
                // Removing the id keeps a reused id from also being reported as dropped.
                this.oldEvents.remove(id);
                this.newEvents.put(id, event);
                return this;
            }

            @NonNull
            Builder addModifiedEvent(@NonNull String id, @NonNull EventMessage event) {
                this.oldEvents.remove(id);
                this.modifiedEvents.put(id, event);
                return this;
            }

            @NonNull
            Builder unchangedEvent(@NonNull String id) {
                // Stores the previous instance, not the new one; if an earlier call already
                // removed the id, null is stored.
                this.unchangedEvents.put(id, this.oldEvents.remove(id));
                return this;
            }

            /**
             * The builder's own maps are handed over without copying, so further builder calls
             * would change the returned result.
             */
            @NonNull
            EventStreamDifferences get() {
                // The remaining old events are now dropped, so simply return them as is.
                return new EventStreamDifferences(
                        this.newEvents,
                        this.oldEvents,
                        this.modifiedEvents,
                        this.unchangedEvents);
            }
        }
    }
}
