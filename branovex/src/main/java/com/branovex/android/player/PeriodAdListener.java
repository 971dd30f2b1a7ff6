/*
 * Turns timeline periods into ad start and complete callbacks on an AdInterface. onTimelineChanged
 * rebuilds a map from ad period ids to a position code, using PeriodInfoProvider to classify each
 * period. onPeriodChanged first completes any ad in progress. If the new period's id is in the
 * map, it then builds an Ad and reports that it has started. Ads are only recognised after the
 * timeline holding them has been processed.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.adverts.Ad;
import com.branovex.android.adverts.AdInterface;
import com.branovex.logutils.Log;
import com.branovex.media3.common.Timeline;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

class PeriodAdListener implements TimelineListener {

    private static final String TAG = "PeriodAdListener";

    @Nullable
    private Ad currentAd;

    @NonNull
    private AdInterface adInterface;

    @NonNull
    private PeriodInfoProvider periodInfoProvider;

    /**
     * A TreeMap with no comparator, so period ids must be mutually comparable.
     */
    @NonNull
    private TreeMap<Object, Integer> adIdToPostionMap;

    PeriodAdListener(@NonNull AdInterface adInterface, @NonNull PeriodInfoProvider periodInfoProvider) {
        this.adInterface = adInterface;
        this.periodInfoProvider = periodInfoProvider;
        this.adIdToPostionMap = new TreeMap<>();
    }

    @Override
    public void onTimelineChanged(@NonNull Timeline timeline, Object manifest) {
        // Cleared first so that ids from an earlier timeline are never reported as ads.
        adIdToPostionMap.clear();

        List<Object> postrollAds = new ArrayList<>();
        boolean firstContentPeriodProcessed = false;

        // Ad positions: 0 before any content, 1 after content, 2 for trailing ads
        for (int i = 0; i < timeline.getPeriodCount(); i++) {
            Timeline.Period period = new Timeline.Period();
            // Passing true asks the timeline to fill in period.id, which is the map key.
            timeline.getPeriod(i, period, true);
            PeriodInfoProvider.PeriodInfo periodInfo = periodInfoProvider.getPeriodInfo(period);
            // A period with no info, a non-ad period, or an ad period with a null id all count as
            // content.
            if (periodInfo != null && periodInfo.isAd && period.id != null) {
                adIdToPostionMap.put(period.id, firstContentPeriodProcessed ? 1 : 0);
                if (firstContentPeriodProcessed) {
                    postrollAds.add(period.id);
                }
            } else {
                if (!firstContentPeriodProcessed) {
                    firstContentPeriodProcessed = true;
                }
                // Any content period resets the list, so postrollAds ends up as the ads after the
                // last content period. For example, ad A, content, ad B, content, ad C, ad D gives
                // A=0, B=1, C=1, D=1 and postrollAds=[C, D].
                postrollAds.clear();
            }
        }

        // The ads after the last content period are relabelled as 2.
        for (Object adKey : postrollAds) {
            adIdToPostionMap.put(adKey, 2);
        }
    }

    @Override
    public void onPeriodChanged(@Nullable Timeline.Period period) {
        // Completion is reported before the new period is examined, even when the new period is
        // null.
        if (currentAd != null) {
            Log.d(TAG, "Complete the current ad");
            adInterface.adCompleted();
            currentAd = null;
        }

        if (period == null) {
            Log.d(TAG, "No more periods");
            return;
        }

        if (period.id != null) {
            Integer adPosition = adIdToPostionMap.get(period.id);
            if (adPosition != null) {
                // The Ad takes its id from the period id string, its duration and window position
                // from the period, and its position code from the map.
                currentAd = new Ad();
                currentAd.id = period.id.toString();
                currentAd.playerType = 1;
                currentAd.streamType = 0;
                currentAd.durationMs = period.getDurationMs();
                currentAd.positionMs = period.getPositionInWindowMs();
                currentAd.position = adPosition;

                adInterface.adStarted(currentAd);
            } else {
                Log.d(TAG, "Ignoring the non-ads period with Id " + period.id.toString());
            }
        } else {
            Log.d(TAG, "Period Id is null, ignoring the period");
        }
    }
}
