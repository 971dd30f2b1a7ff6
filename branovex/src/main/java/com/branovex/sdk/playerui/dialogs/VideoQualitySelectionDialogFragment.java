/*
 * Lets the user fix the quality of the selected video track of the player view's controller, or
 * hand it back to automatic selection when the "automatic" entry is offered.
 */
package com.branovex.sdk.playerui.dialogs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.IPlayerView;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.utils.Converter;

import java.util.ArrayList;
import java.util.List;

public class VideoQualitySelectionDialogFragment extends SelectionDialogFragment<VideoTrackQuality> {

    /**
     * @param offerAuto whether the list starts with an entry (null) for automatic selection
     */
    @NonNull
    public static VideoQualitySelectionDialogFragment newInstance(@NonNull IPlayerView playerView, String title, boolean offerAuto,
                                                                  @NonNull Converter<VideoTrackQuality, String> converter) {
        List<VideoTrackQuality> choices = new ArrayList<>();
        if (offerAuto) {
            choices.add(null);
        }
        choices.addAll(playerView.getPlayerController().getVideoQualities());
        return new VideoQualitySelectionDialogFragment().init(playerView, title, choices, converter);
    }

    /** Automatic while no quality is fixed, else the quality whose format is fixed. */
    @Override
    boolean isSelected(@NonNull PlayerController controller, @Nullable VideoTrackQuality choice) {
        return choice == null ? controller.getAbrConfiguration().manualSelection == null
                : choice.getFormat() == controller.getAbrConfiguration().manualSelection;
    }

    @Override
    void select(@NonNull PlayerController controller, @Nullable VideoTrackQuality choice) {
        controller.setVideoQuality(choice);
    }
}
