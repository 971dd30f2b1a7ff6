/*
 * Turns in-band event messages from metadata into cue start and end events on the
 * PlayerController's listeners. When an EventMessage with a usable duration arrives, the start
 * event fires at once and a one-shot player message is scheduled near the event's end position.
 * That message's EventTarget later fires the end event with its own copy of the message.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.Metadata;
import com.branovex.media3.exoplayer.ExoPlaybackException;
import com.branovex.media3.exoplayer.PlayerMessage;
import com.branovex.media3.extractor.metadata.emsg.EventMessage;
import com.branovex.utils.TimeUtils;

import java.util.List;

public class EventMetadataListener implements MetadataListener {
    @NonNull
    private PlayerController playerController;
    /**
     * Event messages whose duration equals this value fire no cue events at all.
     */
    private static final long UNSET_EVENT_DURATION = 2481536660L;

    public EventMetadataListener(@NonNull final PlayerController playerController) {
        this.playerController = playerController;
    }

    @Override
    public void onMetadata(@NonNull final List<Metadata.Entry> metadata) {
        for (Metadata.Entry entry : metadata) {
            if (entry instanceof EventMessage) {
                final EventMessage eventMessage = (EventMessage) entry;
                // The playback position when this listener runs counts as the event start.
                // Example: a start of 5000 ms and a duration of 3000 ms give an end of 8000 ms and
                // a message scheduled at 7990 ms.
                if (eventMessage.durationMs != UNSET_EVENT_DURATION && eventMessage.durationMs != C.TIME_UNSET
                        && playerController.getPlayer() != null) {
                    final long eventStart = TimeUtils.us2ms(playerController.getPosition());
                    final long eventEnd = eventStart + eventMessage.durationMs;
                    playerController.playerListeners.fireCueStartEvent(toPrestoEventMessage(eventMessage));
                    // Schedule the cue end event shortly before the event's end position
                    playerController.getPlayer().createMessage(new EventTarget(eventMessage))
                            .setDeleteAfterDelivery(true)
                            .setPosition(eventEnd - 10)
                            .setType(15)
                            .send();
                }
            }
        }
    }

    /**
     * Copies the media3 fields into the SDK's own EventMessage model; a separate instance is built
     * for the start and for the end event.
     */
    private com.branovex.android.player.models.mpd.EventMessage toPrestoEventMessage(final EventMessage eventMessage) {
        final com.branovex.android.player.models.mpd.EventMessage.Builder builder = new com.branovex.android.player.models.mpd.EventMessage.Builder();
        builder.durationMs(eventMessage.durationMs);
        builder.id(eventMessage.id);
        builder.schemeIdUri(eventMessage.schemeIdUri);
        builder.value(eventMessage.value);
        builder.messageData(eventMessage.messageData);
        return builder.get();
    }

    private class EventTarget implements PlayerMessage.Target {
        @NonNull
        private final EventMessage eventMessage;

        public EventTarget(@NonNull final EventMessage eventMessage) {
            this.eventMessage = eventMessage;
        }

        /**
         * Ignores type and payload; the stored message is all it needs to fire the end event.
         */
        @Override
        public void handleMessage(int messageType, @Nullable Object payload) throws ExoPlaybackException {
            playerController.playerListeners.fireCueEndEvent(toPrestoEventMessage(eventMessage));
        }
    }
}
