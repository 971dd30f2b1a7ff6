/*
 * Shows a live, newest-first list of every media and manifest load that the player completes or
 * cancels. onStart gets the player view from the hosting activity and attaches a streaming
 * listener. Each callback copies its arguments into a Download, inserts it at index 0 of the list
 * data inherited from AbstractSingleListFragment, and notifies the adapter. onStop detaches the
 * listener, so loads that happen while the fragment is stopped are not listed. DownloadViewHolder
 * turns a Download into one row and reads the player config and duration through the same player
 * view to place the chunk on a timeline.
 */
package com.branovex.sdk.debug.view;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.fragment.app.FragmentActivity;

import com.branovex.android.player.AbstractStreamingEventListener;
import com.branovex.android.player.IPlayerView;
import com.branovex.android.player.PlayerConfig;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.util.UnstableApi;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.sdk.debug.R;
import com.branovex.sdk.debug.Utils;
import com.branovex.utils.StringUtils;
import com.branovex.utils.TimeUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

@OptIn(markerClass = UnstableApi.class)
public class DownloadsFragment extends AbstractSingleListFragment<DownloadsFragment.Download> {


    @Override
    String getTitle() {
        return "Downloads";
    }

    /**
     * Set in onStart and read by onStop and by every row bind; rows only appear after onStart
     * attaches the listener, so it is set by then.
     */
    private IPlayerView playerView;
    /**
     * Both callbacks follow the same insert path; a canceled load differs only by its canceled
     * flag.
     */
    private AbstractStreamingEventListener listener = new AbstractStreamingEventListener() {
        @Override
        public void onLoadCompleted(@NonNull DataSpec dataSpec, int dataType,
                                    int trackType, int trackSelectionReason, @Nullable Format trackFormat,
                                    long mediaStartTimeMs, long mediaEndTimeMs,
                                    long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs,
                                    int currentAttempt, int maxAttempts,
                                    Map<String, List<String>> responseHeaders) {
            DownloadsFragment.Download download = new DownloadsFragment.Download(dataSpec, dataType, trackType, trackFormat,
                    mediaStartTimeMs, mediaEndTimeMs, bytesLoaded, loadDurationMs, currentAttempt, maxAttempts);
            // Inserting at index 0 keeps the newest load at the top of the list.
            data.add(0, download);
            recyclerViewAdapter.notifyItemInserted(0);
            // If the top row was fully visible, the list scrolls back to the top so the new row
            // shows; if the user has scrolled down, their position is kept.
            if(layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                recyclerView.scrollToPosition(0);
            }
        }

        @Override
        public void onLoadCanceled(@NonNull DataSpec dataSpec, int dataType, int trackType, int trackSelectionReason, @Nullable Format trackFormat, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs, int currentAttempt, int maxAttempts, Map<String, List<String>> responseHeaders) {
            DownloadsFragment.Download download = new DownloadsFragment.Download(dataSpec, dataType, trackType, trackFormat,
                    mediaStartTimeMs, mediaEndTimeMs, bytesLoaded, loadDurationMs, currentAttempt, maxAttempts);
            // Set before insertion so the first bind already renders the row as aborted.
            download.setCanceled(true);
            data.add(0, download);
            recyclerViewAdapter.notifyItemInserted(0);
            if(layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                recyclerView.scrollToPosition(0);
            }
        }
    };


    @NonNull
    @Override
    AbstractSingleListFragment.DataViewHolder<Download> createHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View inflate = inflater.inflate(R.layout.cl_downloads_list_item, parent, false);
        return new DownloadViewHolder(inflate);
    }

    @Override
    public void onStart() {
        super.onStart();
        FragmentActivity activity = getActivity();
        if(activity instanceof ExtendedPlayerViewProvider) {
            playerView = ((ExtendedPlayerViewProvider) activity).getPlayerView();
            playerView.getPlayerController().addStreamingEventListener(listener);
        } else {
            // A host that does not implement ExtendedPlayerViewProvider fails here, before any
            // listener is attached.
            throw new RuntimeException("Hosting activity must implement PlayerViewActivity!");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the attach in onStart, so the listener is added again on the next start
        // rather than twice.
        playerView.getPlayerController().removeStreamingEventListener(listener);
    }

    /**
     * A snapshot of one load's callback arguments; every field is final except the canceled flag,
     * which is set right after construction for canceled loads.
     */
    static class Download {
        final DataSpec dataSpec;
        final int type;
        final int trackType;
        final Format format;
        final long mediaStartTimeMs;
        final long mediaEndTimeMs;
        final long bytesLoaded;
        final long loadDurationMs;
        final int currentAttempt;
        final int maxAttempts;
        /**
         * False unless setCanceled(true) is called.
         */
        private boolean canceled;

        Download(DataSpec dataSpec, int type, int trackType, Format format, long mediaStartTimeMs, long mediaEndTimeMs, long bytesLoaded, long loadDurationMs, int currentAttempt, int maxAttempts) {
            this.dataSpec = dataSpec;
            this.type = type;
            this.trackType = trackType;
            this.format = format;
            this.mediaStartTimeMs = mediaStartTimeMs;
            this.mediaEndTimeMs = mediaEndTimeMs;
            this.bytesLoaded = bytesLoaded;
            this.loadDurationMs = loadDurationMs;
            this.currentAttempt = currentAttempt;
            this.maxAttempts = maxAttempts;
        }

        /**
         * Builds a one-line summary of the load, and trackType 0, 1 and 2 become Video, Audio and
         * Text, with any other value left as "Unknown". Speed is bytes times 8 times 1000 divided
         * by milliseconds, giving bits per second with integer division: 250,000 bytes in 500 ms
         * gives 2,000,000,000 / 500 = 4,000,000.
         */
        public String format() {
            String type = "Unknown";
            switch (this.trackType) {
                case 0:
                    type = "Video";
                    break;
                case 1:
                    type = "Audio";
                    break;
                case 2:
                    type = "Text";
                    break;
            }
            // A null format produces the "Manifest" variant, which leaves out resolution and
            // bitrate.
            if (this.format != null) {
                return StringUtils.format(Locale.ENGLISH, "%s %dx%d@%s Times: %s-%s Attempt: %d/%d Speed: %s",
                        type,
                        this.format.width, this.format.height, StringUtils.stringForBitrate(this.format.bitrate),
                        StringUtils.stringForTimeMs(this.mediaStartTimeMs, false, true),
                        StringUtils.stringForTimeMs(this.mediaEndTimeMs, false, true),
                        this.currentAttempt, this.maxAttempts,
                        StringUtils.stringForBitrate((this.bytesLoaded * 8 * 1000) / Math.max(1L, this.loadDurationMs))
                );
            } else {
                return StringUtils.format(Locale.ENGLISH, "%s Manifest Times: %s-%s Attempt: %d/%d Speed: %s",
                        type,
                        StringUtils.stringForTimeMs(this.mediaStartTimeMs, false, true),
                        StringUtils.stringForTimeMs(this.mediaEndTimeMs, false, true),
                        this.currentAttempt, this.maxAttempts,
                        StringUtils.stringForBitrate((this.bytesLoaded * 8 * 1000) / Math.max(1L, this.loadDurationMs))
                );
            }
        }

        /**
         * Formats the load duration, not the media span of the chunk.
         */
        public String time() {
            return StringUtils.stringForTimeMs(this.loadDurationMs, false, true);
        }

        void setCanceled(boolean canceled) {
            this.canceled = canceled;
        }

        boolean getCanceled() {
            return canceled;
        }
    }


    /**
     * An inner, non-static class so that bind can reach the fragment's playerView and
     * getResources().
     */
    class DownloadViewHolder extends AbstractSingleListFragment.DataViewHolder<DownloadsFragment.Download> {

        private final TextView type;
        private final TextView time;
        private final TextView mediaTimes;
        private final TextView attempts;
        private final TextView speed;
        private final View colorizer;
        private final MediaSegmentView mediaSegmentView;

        DownloadViewHolder(@NonNull View itemView) {
            super(itemView);
            this.type = itemView.findViewById(R.id.type);
            this.time = itemView.findViewById(R.id.time);
            this.mediaTimes = itemView.findViewById(R.id.mediaTimes);
            this.attempts = itemView.findViewById(R.id.attempts);
            this.speed = itemView.findViewById(R.id.speed);
            this.colorizer = itemView.findViewById(R.id.colorizer);
            this.mediaSegmentView = itemView.findViewById(R.id.mediaSegment);
        }

        /**
         * Sets the label, stripe colour, times, timeline bar, attempts, size and background,
         * covering each case below.
         */
        @Override
        void bind(DownloadsFragment.Download event) {
            // Uses the same trackType-to-name mapping as Download.format().
            String type = "Unknown";
            switch (event.trackType) {
                case 0:
                    type = "Video";
                    break;
                case 1:
                    type = "Audio";
                    break;
                case 2:
                    type = "Text";
                    break;
            }
            this.time.setText(StringUtils.stringForTimeMs(event.loadDurationMs, false, true));
            String formattedString = null;
            // A null format is labelled "Manifest" with the manifest colour, and the track type
            // name goes unused.
            if (event.format == null) {
                this.type.setText("Manifest");
                colorizer.setBackgroundColor(getResources().getColor(R.color.cl_debug_downloads_list_manifest));
            } else if (event.format.width > 0) {
                formattedString = StringUtils.format(Locale.ENGLISH, "%s %dx%d@%s", type,
                        event.format.width, event.format.height, StringUtils.stringForBitrate(event.format.bitrate));
                if (formattedString != null) {
                    this.type.setText(formattedString);
                }
                colorizer.setBackgroundColor(Utils.format2Color(event.format));
            } else {
                // Without a width, data type 2 is labelled as an init load, such as "Audio Init";
                // other data types show only the track type name.
                if (event.type == 2) {
                    formattedString = StringUtils.format(Locale.ENGLISH, "%s Init", type);
                    if (formattedString != null) {
                        this.type.setText(formattedString);
                    }
                } else {
                    formattedString = StringUtils.format(Locale.ENGLISH, "%s", type);
                    if (formattedString != null) {
                        this.type.setText(formattedString);
                    }
                }
                // Only trackType 0 gets the video colour; audio, text and unknown tracks all use
                // the audio colour.
                if (event.trackType == 0) {
                    colorizer.setBackgroundColor(getResources().getColor(R.color.cl_debug_downloads_list_video));
                } else {
                    colorizer.setBackgroundColor(getResources().getColor(R.color.cl_debug_downloads_list_audio));
                }
            }

            long mediaStartTimeMs = event.mediaStartTimeMs;
            long mediaEndTimeMs = event.mediaEndTimeMs;
            PlayerConfig playerConfig = playerView.getPlayerController().getPlayerConfig();
            if (playerConfig != null) {
                // clippingStartUs is in microseconds and dividing by 1000 gives milliseconds. With
                // a clip start of 10,000,000 microseconds (10,000 ms), a chunk at 14,000–18,000 ms
                // is shown as 4,000–8,000 ms, relative to the clip.
                long clipstartMs = playerConfig.clippingStartUs / 1000;
                if (clipstartMs > 0) {
                    // Times are shifted only when both are positive, so zero or negative values
                    // are shown unchanged.
                    if (mediaStartTimeMs > 0 && mediaEndTimeMs > 0) {
                        mediaStartTimeMs = mediaStartTimeMs - clipstartMs;
                        mediaEndTimeMs = mediaEndTimeMs - clipstartMs;
                    }
                }
            }
            // A negative start, whether delivered that way or produced by the shift, shows a dash
            // instead of times.
            if (mediaStartTimeMs >= 0) {
                this.mediaTimes.setText(String.format("Media Times: %s-%s",
                        StringUtils.stringForTimeMs(mediaStartTimeMs, false, true),
                        StringUtils.stringForTimeMs(mediaEndTimeMs, false, true)));
            } else {
                this.mediaTimes.setText("Media Times: -");
            }

            // The timeline bar needs both ends non-negative and a positive duration; getDuration
            // is passed through us2ms, so it is treated as microseconds.
            if (mediaStartTimeMs >= 0 &&
                    mediaEndTimeMs >= 0 &&
                    playerView.getPlayerController().getDuration() > 0) {
                mediaSegmentView.setVisibility(View.VISIBLE);
                // The bar always uses the video colour, whatever the track type.
                mediaSegmentView.setTimes(mediaStartTimeMs, mediaEndTimeMs, TimeUtils.us2ms(playerView.getPlayerController().getDuration()),
                        getResources().getColor(R.color.cl_debug_downloads_list_video));
            } else {
                mediaSegmentView.setVisibility(View.GONE);
            }

            formattedString = StringUtils.format(Locale.ENGLISH, "Attempts: %d/%d", event.currentAttempt, event.maxAttempts);
            if (formattedString != null) {
                this.attempts.setText(formattedString);
            }

            // Uses the same bits-per-second formula as Download.format(), shown next to the size
            // in bytes.
            formattedString = StringUtils.format(Locale.ENGLISH, "Size: %s Speed: %s",
                    StringUtils.stringForComputerSize(event.bytesLoaded),
                    StringUtils.stringForBitrate((event.bytesLoaded * 8 * 1000) / Math.max(1L, event.loadDurationMs)));
            if (formattedString != null) {
                this.speed.setText(formattedString);
            }

            // Must run after the label is set above, since it prefixes that text; the else branch
            // clears a red background that a recycled holder may still carry from an aborted row.
            if (event.getCanceled()) {
                this.type.setText("Aborted " + this.type.getText());
                // An alpha of 128 makes the red background half transparent.
                itemView.setBackgroundColor(Color.argb(128, 255, 0, 0));
            } else {
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
}
