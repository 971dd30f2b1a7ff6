/*
 * Lets the user pick the subtitle track of the player view's controller, or switch subtitles off
 * when the "off" entry is offered.
 */
package com.branovex.sdk.playerui.dialogs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.IPlayerView;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.utils.Converter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SubtitleSelectionDialogFragment extends SelectionDialogFragment<SubtitleTrack> {

    /**
     * @param offerOff whether the list starts with an entry (null) that switches subtitles off
     */
    @NonNull
    public static SubtitleSelectionDialogFragment newInstance(@NonNull IPlayerView playerView, String title, boolean offerOff,
                                                              @NonNull Converter<SubtitleTrack, String> converter) {
        List<SubtitleTrack> choices = new ArrayList<>();
        if (offerOff) {
            choices.add(null);
        }
        choices.addAll(playerView.getPlayerController().getSubtitleTracks());
        return new SubtitleSelectionDialogFragment().init(playerView, title, choices, converter);
    }

    @Override
    boolean isSelected(@NonNull PlayerController controller, @Nullable SubtitleTrack choice) {
        return Objects.equals(controller.getSubtitleTrack(), choice);
    }

    @Override
    void select(@NonNull PlayerController controller, @Nullable SubtitleTrack choice) {
        controller.setSubtitleTrack(choice);
    }
}
