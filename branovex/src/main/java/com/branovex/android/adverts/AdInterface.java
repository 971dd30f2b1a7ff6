/*
 * Defines the callbacks an ad loader uses to tell the player about the lifecycle of the current
 * ad, and the queries it can make back about playing state and position. The nested Listener
 * mirrors those calls, so a registered listener has one on-method per report. Loaders such as
 * HlsInterstitialAdLoader send adWillStart and then adStarted for each ad, then adPaused and
 * adResumed while it runs, and finally adCompleted or adSkipped.
 */
package com.branovex.android.adverts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.exceptions.BranovexPlayerException;

/**
 * API for {@link AdLoader}s to report {@link Ad} status back to the player
 */
public interface AdInterface {

    /**
     * Registers a listener for the on-callbacks declared in Listener.
     */
    void addAdListener(@NonNull AdInterface.Listener listener);

    /**
     * Unregisters a listener that was added with addAdListener.
     */
    void removeAdListener(@NonNull AdInterface.Listener listener);

    /**
     * @return {@code true} if an ad is currently playing.
     */
    boolean isPlaying();

    /**
     * @return The ad playback position.
     */
    long getPosition();

    /**
     * Sent just before adStarted for the same ad, so listeners can prepare before playback of that
     * ad begins.
     */
    void adWillStart(@NonNull Ad ad);

    void adStarted(@NonNull Ad ad);

    /**
     * Takes no ad argument, so it always refers to the ad that was last started.
     */
    void adPaused();

    void adResumed(@NonNull Ad ad);

    /**
     * Can arrive with no ad running, because HlsInterstitialAdLoader sends it on every playlist
     * item change; implementations have to tolerate an unmatched completion.
     */
    void adCompleted();

    /**
     * The URL is null when the clicked ad supplied no click-through target.
     */
    void adClicked(@Nullable String clickthroughUrl);

    /**
     * The ad is null when the failure happens while no ad is tracked, for example before any ad
     * has started.
     */
    void adError(@Nullable Ad ad, @NonNull BranovexPlayerException exception);

    /**
     * HlsInterstitialAdLoader sends this when a seek moves playback out of a running ad, followed
     * by adCompleted for that ad.
     */
    void adSkipped();

    /**
     * Attempts to schedule a new ad during the content. The supplied {@link AdRequest} is usually
     * limited to a delay before the ad should play. Other details are unspecified at this time!
     *
     * @param adRequest A wrapper around a Bundle of options that should be understood by the ad
     *               plugin handling playback. See {@link AdRequest#SCHEDULE_DELAY_MS_KEY} for
     *               details.
     */
    void scheduleAd(@NonNull AdRequest adRequest);

    /**
     * Returns the {@link AdApi} for controlling the AdController or {@code null} if no api is available.
     *
     * @return The {@link AdApi} for controlling ads.
     */
    @Nullable
    AdApi getAdApi();

    /**
     * This interface defines the ad events that can be listened to by an {@link AdInterface}.
     */
    interface Listener {

        /**
         * Triggered if an ad is about to start playing.
         *
         * @param ad The Ad item which will be started playing
         */
        void onAdWillStart(@NonNull Ad ad);

        /**
         * Triggered if an ad has started playing.
         *
         * @param ad The ad item which started playing
         */
        void onAdStarted(@NonNull Ad ad);

        /**
         * Triggered once an ad has completed.
         */
        void onAdCompleted();

        /**
         * Triggered if an ad has failed to load or in case creating the internal IMA
         * WebView failed. This is useful because in some occasions ads might not load
         * due to being blocked by client side software, device limitations on the
         * OS level, or server errors which prevent them from loading. In such cases
         * this callback can be used to trigger alternative action.
         */
        void onAdError(@Nullable Ad ad, @NonNull BranovexPlayerException exception);

        /**
         * Triggered if a skippable ad has reached the skip button and the button is clicked.
         */
        void onAdSkipped();

        /**
         * Triggered if the ad position has changed during ad playback.
         *
         * @param adDurationUs The new ad duration in microseconds.
         */
        void onAdPlaybackPositionChanged(long adDurationUs);

        /**
         * Triggered when an ad is paused.
         */
        void onAdPaused();

        /**
         * Triggered when an ad continued playing after being paused
         *
         * @param ad The ad that is set to be resumed
         */
        void onAdResumed(@NonNull Ad ad);

        /**
         * Triggered when the ad had been clicked and a click-through URL was supplied.
         * The click-through URL represents either the URL to navigate to if still in first window
         * or to open in a browser.
         *
         * @param clickthroughUrl The click-through URL.
         */
        void onAdClicked(@Nullable String clickthroughUrl);

    }

}
