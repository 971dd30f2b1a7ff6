/*
 * Bridges the player's ad and playback callbacks to an analytics AdAdapter, turning ad lifecycle
 * events into analytics start, join, pause, resume, skip, error, stop, quartile and ad-break
 * events. The ad being played is held in currentAd between onAdStarted (or a first onAdResumed)
 * and reset, and the metadata getters read it while it is set. Every ad callback does nothing
 * while the analytics session is disabled. Two inner listeners, attached in registerListeners, add
 * buffering events and track the current audio format.
 */
package com.branovex.sdk.youbora;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsSession;
import com.branovex.android.adverts.Ad;
import com.branovex.android.adverts.AdInterface;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerContext;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.media3.common.Format;
import com.npaw.analytics.video.ads.AdAdapter;

import java.util.Map;

class BranovexAdAdapter extends AdAdapter<PlayerControllerContext> implements AdInterface.Listener {


    private final AnalyticsSession analyticsSession;
    private final PlayerListener playerListener;
    private final FormatChangeListener formatChangeListener;
    private AdAdapter.AdPosition youboraPosition;
    private Ad currentAd;
    /**
     * Count of quartiles already fired for currentAd; it only grows until reset, so no quartile is
     * reported twice.
     */
    private int reportedQuartiles;
    /**
     * Last audio format seen since the last reset; getIsAudioEnabled only checks it for null.
     */
    private Format currentAudioFormat;

    /**
     * Changed only by the fireAdBreakStart and fireAdBreakStop overrides below.
     */
    private boolean isInAdBreak = false;

    BranovexAdAdapter(@NonNull PlayerControllerContext player, AnalyticsSession analyticsSession) {
        super(player);
        this.playerListener = new PlayerListener();
        this.formatChangeListener = new BranovexAdAdapter.FormatChangeListener();
        this.analyticsSession = analyticsSession;
        // Clearing state before registering means no callback can observe a half-initialised
        // adapter.
        reset();
        registerListeners();
    }

    @Override
    public void registerListeners() {
        super.registerListeners();
        PlayerControllerContext player = this.getPlayer();
        if (player != null) {
            player.player.addPlayerListener(playerListener);
            player.player.addFormatChangeListener(formatChangeListener);

            // Ad callbacks come from the ad interface, separate from the player and format
            // listeners.
            player.player.getAdInterface().addAdListener(this);
        }
    }

    @Override
    public void unregisterListeners() {

        super.unregisterListeners();

        PlayerControllerContext player = this.getPlayer();
        if (player != null) {
            player.player.removePlayerListener(playerListener);
            player.player.removeFormatChangeListener(formatChangeListener);

            player.player.getAdInterface().removeAdListener(this);
        }
    }

    /**
     * Maps the ad's position code (0, 1, 2) to pre-, mid- or post-roll; any other code leaves
     * youboraPosition as it was, which after reset is UNKNOWN.
     */
    void fireStart(int adPosition) {
        switch (adPosition) {
            case 0:
                youboraPosition = AdAdapter.AdPosition.PRE;
                break;
            case 1:
                youboraPosition = AdAdapter.AdPosition.MID;
                break;
            case 2:
                youboraPosition = AdAdapter.AdPosition.POST;
                break;
        }

        this.fireStart();
    }

    @Override
    public void fireAdBreakStart(@Nullable Map<String, String> params) {
        isInAdBreak = true;

        super.fireAdBreakStart(params);
    }

    @Override
    public void fireAdBreakStop(@Nullable Map<String, String> params) {
        isInAdBreak = false;

        super.fireAdBreakStop(params);
    }

    @NonNull
    public AdAdapter.AdPosition getPosition() {
        return this.youboraPosition;
    }

    /**
     * Clears per-ad state after each ad ends, so the getters fall back to the base class until the
     * next ad starts.
     */
    void reset() {
        this.youboraPosition = AdAdapter.AdPosition.UNKNOWN;
        this.currentAd = null;
        this.reportedQuartiles = 0;
        this.currentAudioFormat = null;
    }

    @Override
    public void onAdWillStart(@NonNull Ad ad) {

    }

    @Override
    public void onAdStarted(@NonNull Ad ad) {
        if (!analyticsSession.getEnabled()) {
            return;
        }
        this.currentAd = ad;
        this.fireAdBreakStart();

        // The position must be set by fireStart(int) before the overridden start is fired so
        // getPosition reports it.
        this.fireStart(ad.position);
        this.fireJoin();

    }

    @Override
    public void onAdCompleted() {
        if (!analyticsSession.getEnabled()) {
            return;
        }
        this.fireStop();
        // The ad break is closed only when isPlayingAd reports no ad still playing; otherwise the
        // break stays open for the next ad.
        if (!YouboraAnalyticsSession.isPlayingAd(getPlayer())) {
            this.fireAdBreakStop();
        }
        reset();
    }

    @Override
    public void onAdError(@Nullable Ad ad, @NonNull BranovexPlayerException exception) {
        if (!analyticsSession.getEnabled()) {
            return;
        }
        this.fireError();
        // Errors reuse the completion path, so a failed ad also gets a stop and, if no ad is
        // playing, a break stop.
        this.onAdCompleted();
        reset();
    }

    @Override
    public void onAdSkipped() {
        if (!analyticsSession.getEnabled()) {
            return;
        }
        this.fireSkip();
        if (!YouboraAnalyticsSession.isPlayingAd(getPlayer())) {
            this.fireAdBreakStop();
        }
        reset();

    }

    @Override
    public void onAdPaused() {
        if (!analyticsSession.getEnabled()) {
            return;
        }
        this.firePause();

    }

    @Override
    public void onAdResumed(@NonNull Ad ad) {
        if (!analyticsSession.getEnabled()) {
            return;
        }
        // With no current ad, for example after reset, a resume is treated as the start of a new
        // ad and fires break start, start and join.
        if (this.currentAd != null) {
            this.fireResume();
        } else {
            this.currentAd = ad;
            this.fireAdBreakStart();
            this.fireStart(ad.position);
            this.fireJoin();
        }
    }

    @Override
    public void onAdClicked(@Nullable String clickthroughUrl) {
        if (!analyticsSession.getEnabled()) {
            return;
        }
        this.fireClick(clickthroughUrl);
    }

    @Override
    public void onAdPlaybackPositionChanged(long playbackPositionMs) {
        if (!analyticsSession.getEnabled()) {
            return;
        }

        if (currentAd != null) {
            // Example: durationMs 20000 gives quartileLen 5000; at position 12000 the loop target
            // is 2, so quartiles 1 and 2 fire and reportedQuartiles becomes 2.
            long quartileLen = currentAd.durationMs / 4;
            // Ads with unknown or very short duration have no quartiles to report
            if (quartileLen > 0) {
                long i;
                for (i = Math.min(playbackPositionMs / quartileLen, 3L); reportedQuartiles < i; reportedQuartiles++) {
                    fireQuartile(reportedQuartiles + 1);
                }
            }
        }

    }

    @Override
    @Nullable
    public Boolean getIsAdSkippable() {
        if (currentAd != null) {
            // An ad counts as skippable only when its skip offset is positive; zero means not
            // skippable.
            return currentAd.skipTimeOffset > 0.0D;
        }

        return super.getIsAdSkippable();
    }

    @Override
    public @Nullable
    String getResource() {
        // Both checks are needed since an ad may have no asset URI; then the base class value is
        // used.
        if (currentAd != null && currentAd.adAssetUri != null) {
            return currentAd.adAssetUri.toString();
        }
        return super.getResource();
    }

    @Override
    @Nullable
    public Double getDuration() {
        if (currentAd != null) {
            // Converts milliseconds to seconds, e.g. durationMs 15000 gives 15.0.
            return currentAd.durationMs / 1000D;
        }
        return super.getDuration();
    }

    @Override
    @Nullable
    public String getTitle() {
        if (currentAd != null) {
            return currentAd.title;
        }

        return super.getTitle();
    }

    @Override
    @Nullable
    public String getAdCreativeId() {
        if (currentAd != null) {
            return currentAd.id;
        }

        return super.getAdCreativeId();
    }

    @Override
    @Nullable
    public Integer getGivenAds() {
        if (currentAd != null) {
            // Reports the total number of ads in the current ad's pod.
            return currentAd.adPod.totalAds;
        }

        return super.getGivenAds();
    }

    @Nullable
    public Boolean getIsAudioEnabled() {
        // Reports true once any audio format change was seen since the last reset, regardless of
        // mute or volume.
        return currentAudioFormat != null;
    }

    @Nullable
    public String getAdapterVersion() {
        // Builds the adapter version from a fixed prefix and getPlayerVersion.
        return "7.3.28-" + "android-sdk-" + getPlayerVersion() + "-branoVex";
    }

    @Nullable
    public String getPlayerVersion() {
        return "5.0.2";
    }

    public boolean isInAdBreak() {
        return isInAdBreak;
    }

    /**
     * Turns player state changes into buffering begin and end events for the ad adapter.
     */
    private final class PlayerListener extends AbstractPlayerListener {

        @Override
        public void onStateChanged(@NonNull PlayerController.State newState) {
            switch (newState) {
                case Buffering:
                    BranovexAdAdapter.this.fireBufferBegin();
                    break;
                // Both playing and pausing end a buffering period, so a pause during buffering
                // still closes it.
                case Playing:
                case Pausing:
                    BranovexAdAdapter.this.fireBufferEnd();
                    break;
            }
        }
    }

    /**
     * Only audio changes are kept; video and subtitle changes are ignored.
     */
    private final class FormatChangeListener implements com.branovex.android.player.FormatChangeListener {

        @Override
        public void onVideoFormatChange(@NonNull Format newFormat, int reason, long positionMillis, @Nullable VideoTrackQuality videoTrackQuality) {
            // no-op
        }

        @Override
        public void onAudioFormatChange(@NonNull Format newFormat, int reason, long positionMillis) {
            BranovexAdAdapter.this.currentAudioFormat = newFormat;
        }

        @Override
        public void onSubtitleFormatChange(@NonNull Format newFormat, int reason, long positionMillis) {

        }
    }

}
