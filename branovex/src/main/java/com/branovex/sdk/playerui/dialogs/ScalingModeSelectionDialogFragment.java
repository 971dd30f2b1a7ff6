/*
 * Lets the user pick how the player view scales the video: fit, crop or stretch (PlayerView's
 * SCALING_MODE_ constants). ScalingModeConverter gives the default labels.
 */
package com.branovex.sdk.playerui.dialogs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.IPlayerView;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.utils.Converter;

import java.util.Arrays;

public class ScalingModeSelectionDialogFragment extends SelectionDialogFragment<Integer> {
    @NonNull
    public static ScalingModeSelectionDialogFragment newInstance(@NonNull IPlayerView playerView, String title,
                                                                 @NonNull Converter<Integer, String> converter) {
        // The choices are fixed to Fit, Crop and Stretch in that order, with no null entry, so
        // this dialog never offers an "automatic" option.
        return new ScalingModeSelectionDialogFragment().init(playerView, title, Arrays.asList(PlayerView.SCALING_MODE_FIT,
                PlayerView.SCALING_MODE_CROP, PlayerView.SCALING_MODE_STRETCH), converter);
    }

    @Override
    boolean isSelected(@NonNull PlayerController controller, @Nullable Integer choice) {
        // A null choice is never current, and the check comes first so null is never compared with
        // the view's mode.
        return choice != null && choice == playerView.getScalingMode();
    }

    @Override
    void select(@NonNull PlayerController controller, @Nullable Integer choice) {
        // A null choice is ignored and leaves the view's scaling unchanged.
        if (choice != null) {
            // The mode is set on the player view itself; the controller argument is not used.
            playerView.setScalingMode(choice);
        }
    }

    /** Labels the scaling modes Fit, Crop and Stretch. */
    public static class ScalingModeConverter extends Converter<Integer, String> {
        @Nullable
        @Override
        public String convert(@Nullable Integer scalingMode) {
            if (scalingMode == null) {
                return null;
            }
            switch (scalingMode) {
                case PlayerView.SCALING_MODE_CROP:
                    return "Crop";
                case PlayerView.SCALING_MODE_STRETCH:
                    return "Stretch";
                // Any value other than crop or stretch is labelled Fit, including SCALING_MODE_FIT
                // itself and any unknown constant.
                default:
                    return "Fit";
            }
        }
    }
}
