/*
 * Lets the user pick the audio track of the player view's controller, optionally leaving out the
 * tracks whose codec the device cannot decode, or switch audio off when the "off" entry is offered.
 */
package com.branovex.sdk.playerui.dialogs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.IPlayerView;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecUtil;
import com.branovex.utils.Converter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AudioTrackSelectionDialogFragment extends SelectionDialogFragment<AudioTrack> {

    /**
     * @param offerOff      whether the list starts with an entry (null) that switches audio off
     * @param supportedOnly whether tracks whose codec the device cannot decode are left out
     * @throws MediaCodecUtil.DecoderQueryException if the device's decoders cannot be queried
     */
    @NonNull
    public static AudioTrackSelectionDialogFragment newInstance(@NonNull IPlayerView playerView, String title, boolean offerOff,
                                                                boolean supportedOnly, @NonNull Converter<AudioTrack, String> converter)
            throws MediaCodecUtil.DecoderQueryException {
        List<AudioTrack> choices = new ArrayList<>();
        if (offerOff) {
            choices.add(null);
        }
        for (AudioTrack track : playerView.getPlayerController().getAudioTracks()) {
            if (!supportedOnly || track.isSupportedCodec()) {
                choices.add(track);
            }
        }
        return new AudioTrackSelectionDialogFragment().init(playerView, title, choices, converter);
    }

    @Override
    boolean isSelected(@NonNull PlayerController controller, @Nullable AudioTrack choice) {
        return Objects.equals(controller.getAudioTrack(), choice);
    }

    @Override
    void select(@NonNull PlayerController controller, @Nullable AudioTrack choice) {
        controller.setAudioTrack(choice);
    }
}
