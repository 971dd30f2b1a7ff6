/*
 * Lets the user pick a video track of the player view's controller together with its quality:
 * each track is listed first with automatic quality, then with each of its qualities. When
 * offered, a first entry switches video off.
 */
package com.branovex.sdk.playerui.dialogs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.IPlayerView;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.utils.Converter;

import java.util.ArrayList;
import java.util.List;

public class VideoTrackSelectionDialogFragment extends SelectionDialogFragment<VideoTrackAndQuality> {

    /**
     * @param offerOff whether the list starts with an entry (no track) that switches video off
     */
    @NonNull
    public static VideoTrackSelectionDialogFragment newInstance(@NonNull IPlayerView playerView, String title, boolean offerOff,
                                                                @NonNull Converter<VideoTrackAndQuality, String> converter) {
        List<VideoTrackAndQuality> choices = new ArrayList<>();
        if (offerOff) {
            choices.add(new VideoTrackAndQuality(null, null));
        }
        for (VideoTrack track : playerView.getPlayerController().getVideoTracks()) {
            choices.add(new VideoTrackAndQuality(track, null));
            for (VideoTrackQuality quality : track.getQualities()) {
                choices.add(new VideoTrackAndQuality(track, quality));
            }
        }
        return new VideoTrackSelectionDialogFragment().init(playerView, title, choices, converter);
    }

    @Override
    boolean isSelected(@NonNull PlayerController controller, @Nullable VideoTrackAndQuality choice) {
        if (choice == null || choice.getTrack() != controller.getVideoTrack()) {
            return false;
        }
        return choice.getQuality() == null ? controller.getAbrConfiguration().manualSelection == null
                : choice.getQuality().getFormat() == controller.getAbrConfiguration().manualSelection;
    }

    @Override
    void select(@NonNull PlayerController controller, @Nullable VideoTrackAndQuality choice) {
        if (choice != null) {
            controller.setVideoTrack(choice.getTrack(), choice.getQuality());
        }
    }
}
