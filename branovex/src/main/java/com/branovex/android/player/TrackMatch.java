/*
 * Finds, in the tracks of a newly built player model, the track that corresponds to a track the
 * user selected in an earlier model (for example before a period or manifest change). The very
 * same instance wins; otherwise each candidate is scored on what identifies it: its id, its group
 * and track position, then language, MIME type, codecs and name, and the best-scoring candidate is
 * returned. A candidate sharing nothing with the selected track is no match, so null means the
 * selected track is gone.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrack;

import java.util.List;
import java.util.Objects;
import java.util.function.ToIntFunction;

/**
 * Matches selected tracks against the tracks of a new model.
 */
final class TrackMatch {

    private TrackMatch() {
    }

    @Nullable
    static VideoTrack getBestVideoTrackMatch(@NonNull List<VideoTrack> tracks, @NonNull VideoTrack selected) {
        return getBestMatch(tracks, selected, track -> {
            int score = 0;
            score += sameNonNull(track.getId(), selected.getId()) ? 8 : 0;
            score += track.getOriginalGroupIndex() == selected.getOriginalGroupIndex() && selected.getOriginalGroupIndex() >= 0 ? 4 : 0;
            if (score > 0) {
                score += track.isTrickModeTrack() == selected.isTrickModeTrack() ? 2 : 0;
                score += track.getQualities().size() == selected.getQualities().size() ? 1 : 0;
            }
            return score;
        });
    }

    @Nullable
    static AudioTrack getBestAudioTrackMatch(@NonNull List<AudioTrack> tracks, @NonNull AudioTrack selected) {
        return getBestMatch(tracks, selected, track -> {
            int score = 0;
            score += sameNonNull(track.getId(), selected.getId()) ? 16 : 0;
            score += samePosition(track.getOriginalGroupIndex(), track.getOriginalTrackIndex(),
                    selected.getOriginalGroupIndex(), selected.getOriginalTrackIndex()) ? 8 : 0;
            score += sameNonNull(track.getLanguage(), selected.getLanguage()) ? 4 : 0;
            if (score > 0) {
                score += sameNonNull(track.getMimeType(), selected.getMimeType()) ? 2 : 0;
                score += sameNonNull(track.getCodecs(), selected.getCodecs()) ? 1 : 0;
                score += sameNonNull(track.getName(), selected.getName()) ? 1 : 0;
            }
            return score;
        });
    }

    @Nullable
    static SubtitleTrack getBestSubtitleTrackMatch(@NonNull List<SubtitleTrack> tracks, @NonNull SubtitleTrack selected) {
        return getBestMatch(tracks, selected, track -> {
            int score = 0;
            score += sameNonNull(track.getId(), selected.getId()) ? 16 : 0;
            score += selected.getSideloaded() && sameNonNull(track.getUrl(), selected.getUrl()) ? 16 : 0;
            score += !selected.getSideloaded() && samePosition(track.getOriginalGroupIndex(), track.getOriginalTrackIndex(),
                    selected.getOriginalGroupIndex(), selected.getOriginalTrackIndex()) ? 8 : 0;
            score += sameNonNull(track.getLanguage(), selected.getLanguage()) ? 4 : 0;
            if (score > 0) {
                score += sameNonNull(track.getMimeType(), selected.getMimeType()) ? 2 : 0;
                score += sameNonNull(track.getName(), selected.getName()) ? 1 : 0;
            }
            return score;
        });
    }

    /**
     * The selected instance itself if the list holds it, else the first candidate with the highest
     * score above 0, else null.
     */
    @Nullable
    private static <T> T getBestMatch(@NonNull List<T> tracks, @NonNull T selected, @NonNull ToIntFunction<T> scoring) {
        T best = null;
        int bestScore = 0;
        for (T track : tracks) {
            if (track == selected) {
                return track;
            }
            int score = scoring.applyAsInt(track);
            if (score > bestScore) {
                best = track;
                bestScore = score;
            }
        }
        return best;
    }

    private static boolean sameNonNull(@Nullable Object a, @Nullable Object b) {
        return a != null && Objects.equals(a, b);
    }

    private static boolean samePosition(int group, int index, int selectedGroup, int selectedIndex) {
        return selectedGroup >= 0 && group == selectedGroup && index == selectedIndex;
    }
}
