/*
 * Lets callers classify a timeline period; PeriodAdListener treats a null result, or isAd false,
 * as content.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.media3.common.Timeline;

public interface PeriodInfoProvider {
    class PeriodInfo {
        public final boolean isAd;

        public PeriodInfo(boolean isAd) {
            this.isAd = isAd;
        }
    }

    @Nullable
    PeriodInfo getPeriodInfo(@NonNull Timeline.Period period);
}
