package com.branovex.testing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.adverts.Ad;
import com.branovex.android.adverts.AdInterface;
import com.branovex.android.player.exceptions.BranovexPlayerException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An app's ad listener that writes down what it is told, one line per callback, e.g.
 * "willStart ad1", "started ad1", "completed", "skipped", "clicked http://...", "error 36".
 * Playback position updates are left out.
 */
public final class AdEvents implements AdInterface.Listener {

    public final List<String> events = new CopyOnWriteArrayList<>();
    /** The ads given to onAdStarted, in order. */
    public final List<Ad> started = new CopyOnWriteArrayList<>();

    @Override
    public void onAdWillStart(@NonNull Ad ad) {
        events.add("willStart " + ad.id);
    }

    @Override
    public void onAdStarted(@NonNull Ad ad) {
        started.add(ad);
        events.add("started " + ad.id);
    }

    @Override
    public void onAdCompleted() {
        events.add("completed");
    }

    @Override
    public void onAdError(@Nullable Ad ad, @NonNull BranovexPlayerException exception) {
        events.add("error " + exception.getType());
    }

    @Override
    public void onAdSkipped() {
        events.add("skipped");
    }

    @Override
    public void onAdPlaybackPositionChanged(long adDurationUs) {
    }

    @Override
    public void onAdPaused() {
        events.add("paused");
    }

    @Override
    public void onAdResumed(@NonNull Ad ad) {
        events.add("resumed " + ad.id);
    }

    @Override
    public void onAdClicked(@Nullable String clickthroughUrl) {
        events.add("clicked " + clickthroughUrl);
    }
}
