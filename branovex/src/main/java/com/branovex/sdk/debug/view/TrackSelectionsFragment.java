/*
 * Lists each video quality change the player reports, newest first, with the selection reason,
 * resolution, bitrate, the bandwidth estimate and buffer level. A TrackSelectionListener is
 * registered in onStart and removed in onStop. Only quality changes add rows; video, audio and
 * subtitle track changes are ignored. Each row is stored as an immutable TrackSelection and
 * rendered by TrackSelectionViewHolder.
 */
package com.branovex.sdk.debug.view;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.branovex.android.SdkConsts;
import com.branovex.android.player.IPlayerView;
import com.branovex.android.player.TrackSelectionListener;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.sdk.debug.R;
import com.branovex.sdk.debug.Utils;
import com.branovex.utils.StringUtils;

import java.util.Locale;

public class TrackSelectionsFragment extends AbstractSingleListFragment<TrackSelectionsFragment.TrackSelection> {
    private IPlayerView playerView;
    /**
     * The row goes in at index 0; the view scrolls to it only when the list was showing its top
     * row fully, so it doesn't pull a user away from older rows.
     */
    private TrackSelectionListener trackSelectionListener = new TrackSelectionListener() {
        @Override
        public void onVideoQualitySelectionChanged(@NonNull VideoTrackQuality videoTrackQuality, int reason, @Nullable String description, long bufferedDurationUs, long bitrate) {
            final TrackSelection trackSelection = new TrackSelection(videoTrackQuality, reason, description, bufferedDurationUs, bitrate);
            data.add(0, trackSelection);
            recyclerViewAdapter.notifyItemInserted(0);
            if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                recyclerView.scrollToPosition(0);
            }
        }

        @Override
        public void onVideoTrackChanged(@Nullable VideoTrack videoTrack) {

        }

        @Override
        public void onAudioTrackChanged(@Nullable AudioTrack audioTrack) {
        }

        @Override
        public void onSubtitleTrackChanged(@Nullable SubtitleTrack subtitleTrack) {

        }
    };

    @Override
    String getTitle() {
        return "Selections";
    }

    @NonNull
    @Override
    DataViewHolder<TrackSelection> createHolder(ViewGroup viewGroup, int viewType) {
        final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cl_trackselection_list_item, viewGroup, false);
        return new TrackSelectionViewHolder(view);
    }

    /**
     * Throws when the activity cannot supply the player view, so onStop can rely on playerView
     * being set.
     */
    @Override
    public void onStart() {
        super.onStart();
        final FragmentActivity activity = getActivity();
        if (activity instanceof ExtendedPlayerViewProvider) {
            this.playerView = ((ExtendedPlayerViewProvider) activity).getPlayerView();
            this.playerView.getPlayerController().addTrackSelectionListener(trackSelectionListener);
        } else {
            throw new RuntimeException("Hosting activity must implement PlayerViewActivity!");
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        this.playerView.getPlayerController().removeTrackSelectionListener(trackSelectionListener);
    }

    /**
     * Holds the values exactly as reported by the listener; bitrateEstimate is the bandwidth
     * estimate passed with the change, and bufferedDurationUs is in microseconds.
     */
    static class TrackSelection {
        private final VideoTrackQuality videoTrackQuality;
        private final int reason;
        private final String switchDescription;
        private final long bufferedDurationUs;
        private final long bitrateEstimate;

        TrackSelection(VideoTrackQuality videoTrackQuality, int reason, String description, long bufferedDurationUs, long bitrateEstimate) {

            this.videoTrackQuality = videoTrackQuality;
            this.reason = reason;
            this.switchDescription = description;
            this.bufferedDurationUs = bufferedDurationUs;
            this.bitrateEstimate = bitrateEstimate;
        }
    }

    private static class TrackSelectionViewHolder extends DataViewHolder<TrackSelection> {
        private final TextView reason;
        private final TextView bitrate;
        private final TextView format;
        private final TextView buffer;
        private final TextView description;
        private final View colorizer;

        TrackSelectionViewHolder(@NonNull View itemView) {
            super(itemView);
            reason = itemView.findViewById(R.id.reason);
            format = itemView.findViewById(R.id.format);
            bitrate = itemView.findViewById(R.id.bitrate);
            description = itemView.findViewById(R.id.description);
            buffer = itemView.findViewById(R.id.buffer);
            colorizer = itemView.findViewById(R.id.color);
        }

        /**
         * Each formatted string is applied only when non-null; when format returns null, the text
         * from the row this view showed before stays.
         */
        @Override
        void bind(TrackSelection data) {
            reason.setText(SdkConsts.selectionReasonToString(data.reason));
            String s = formatString(data.videoTrackQuality);
            if (s != null) {
                format.setText(s);
            }
            s = StringUtils.format(Locale.ENGLISH, "Estimate: %s", StringUtils.stringForBitrate(data.bitrateEstimate));
            if (s != null) {
                bitrate.setText(s);
            }
            // Microseconds become milliseconds for display: 4500000 us becomes 4500 ms.
            s = StringUtils.format(Locale.ENGLISH, "Buffer: %s", StringUtils.stringForTimeMs(data.bufferedDurationUs / 1000, false, true));
            if (s != null) {
                buffer.setText(s);
            }
            description.setText(data.switchDescription);
            final int color = Utils.format2Color(data.videoTrackQuality.getFormat());
            colorizer.setBackgroundColor(color);
            // Selection reason 10100 is highlighted in red
            if (data.reason == 10100) {
                itemView.setBackgroundColor(Color.argb(128, 0xff, 0x00, 0x00));
            } else {
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        /**
         * Builds text such as width x height @ bitrate, for example 1280x720 followed by the
         * formatted bitrate; the result may be null.
         */
        @Nullable
        private String formatString(VideoTrackQuality videoTrackQuality) {
            return StringUtils.format(Locale.ENGLISH, "%dx%d@%s",
                    videoTrackQuality.getWidth(),
                    videoTrackQuality.getHeight(),
                    StringUtils.stringForBitrate(videoTrackQuality.getBitrate())
            );
        }
    }
}
