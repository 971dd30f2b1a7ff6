package com.branovex.sdk.yospace;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.yospace.admanagement.AdBreak;
import com.yospace.admanagement.Advert;
import com.yospace.admanagement.Session;
import com.yospace.yospacefeatures.PlaybackPolicyHandler;

import java.util.List;

/**
 * Default playback policy: seeks can't pass over active ad breaks.
 */
public class YospacePlaybackPolicy implements PlaybackPolicyHandler {

    private Session.SessionMode sessionMode = Session.SessionMode.NONE;

    @Override
    public boolean canStop(long playhead, @NonNull List<AdBreak> adTimeline) {
        return true;
    }

    @Override
    public boolean canPause(long playhead, @NonNull List<AdBreak> adTimeline) {
        return true;
    }

    @Override
    public int canSkip(long playhead, @NonNull List<AdBreak> adTimeline, long duration) {
        Advert advert = advertAt(playhead, adTimeline);
        if (advert == null || advert.getSkipOffset() < 0) {
            return -1;
        }
        return advert.isActive() ? (int) Math.max(0, advert.getStart() + advert.getSkipOffset() - playhead) : 0;
    }

    @Override
    public long willSeekTo(long wantedPlayhead, @NonNull List<AdBreak> adTimeline, long currentPlayhead) {
        if (activeBreakAt(currentPlayhead, adTimeline) != null) {
            // No seeking while an active break plays
            return currentPlayhead;
        }
        // Stop at the start of the first active break between the current and wanted positions
        for (AdBreak adBreak : adTimeline) {
            if (adBreak.isActive() && adBreak.getStart() > currentPlayhead && adBreak.getStart() < wantedPlayhead) {
                return adBreak.getStart();
            }
        }
        return wantedPlayhead;
    }

    @Override
    public boolean canChangeVolume(boolean mute, long playhead, @NonNull List<AdBreak> adTimeline) {
        return true;
    }

    @Override
    public boolean canResize(boolean fullScreen, long playhead, @NonNull List<AdBreak> adTimeline) {
        return true;
    }

    public boolean canResizeCreative(boolean fullScreen, long playhead, @NonNull List<AdBreak> adTimeline) {
        return true;
    }

    @Override
    public boolean canClickThrough(@Nullable String clickThroughUrl, long playhead, @NonNull List<AdBreak> adTimeline) {
        return true;
    }

    @Override
    public void setSessionMode(@NonNull Session.SessionMode sessionMode) {
        this.sessionMode = sessionMode;
    }

    @NonNull
    Session.SessionMode getSessionMode() {
        return sessionMode;
    }

    @Override
    public void didSkip(long wantedPlayhead, long endPlayhead, @NonNull List<AdBreak> adTimeline) {
        didSeek(wantedPlayhead, endPlayhead, adTimeline);
    }

    @Override
    public void didSeek(long wantedPlayhead, long endPlayhead, @NonNull List<AdBreak> adTimeline) {
        if (endPlayhead <= wantedPlayhead) {
            return;
        }
        for (AdBreak adBreak : adTimeline) {
            if (adBreak.isActive() && adBreak.getStart() >= wantedPlayhead && adBreak.getStart() + adBreak.getDuration() <= endPlayhead) {
                adBreak.setInactive();
            }
        }
    }

    @Nullable
    public static AdBreak activeBreakAt(long playhead, @NonNull List<AdBreak> adTimeline) {
        for (AdBreak adBreak : adTimeline) {
            if (adBreak.getStart() <= playhead && playhead < adBreak.getStart() + adBreak.getDuration()) {
                return adBreak.isActive() ? adBreak : null;
            }
        }
        return null;
    }

    @Nullable
    private static Advert advertAt(long playhead, @NonNull List<AdBreak> adTimeline) {
        for (AdBreak adBreak : adTimeline) {
            if (adBreak.getStart() <= playhead && playhead < adBreak.getStart() + adBreak.getDuration()) {
                for (Advert advert : adBreak.getAdverts()) {
                    if (advert.getStart() <= playhead && playhead < advert.getStart() + advert.getDuration()) {
                        return advert;
                    }
                }
            }
        }
        return null;
    }
}
