/*
 * The track filter that applies the VideoFilterConfiguration: video formats larger than its
 * maximum width or height are removed. Content and ads have their own configuration; without an
 * ads configuration ads use the content one. A format of unknown size is kept.
 */
package com.branovex.android.player.filter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.VideoFilterConfiguration;
import com.branovex.media3.common.Format;

/**
 * Removes video formats beyond the configured maximum size.
 */
public class VideoConfigurationTrackFilter implements TrackFilter {

    /**
     * Filter reason bit of a format larger than the configured maximum size.
     */
    public static final int FILTER_REASON_MAX_SIZE = 0x20;

    @NonNull
    private volatile VideoFilterConfiguration contentConfiguration;
    @Nullable
    private volatile VideoFilterConfiguration adsConfiguration;

    public VideoConfigurationTrackFilter(@NonNull VideoFilterConfiguration contentConfiguration,
                                         @Nullable VideoFilterConfiguration adsConfiguration) {
        this.contentConfiguration = contentConfiguration;
        this.adsConfiguration = adsConfiguration;
    }

    @NonNull
    public VideoFilterConfiguration getContentConfiguration() {
        return contentConfiguration;
    }

    public void setContentConfiguration(@NonNull VideoFilterConfiguration contentConfiguration) {
        this.contentConfiguration = contentConfiguration;
    }

    @Nullable
    public VideoFilterConfiguration getAdsConfiguration() {
        return adsConfiguration;
    }

    public void setAdsConfiguration(@Nullable VideoFilterConfiguration adsConfiguration) {
        this.adsConfiguration = adsConfiguration;
    }

    /**
     * The configuration for ads (falling back to the content one) or for content.
     */
    @NonNull
    public VideoFilterConfiguration getConfiguration(boolean isAd) {
        VideoFilterConfiguration ads = adsConfiguration;
        return isAd && ads != null ? ads : contentConfiguration;
    }

    @Override
    public void filterTrack(@NonNull FilterFormat filterFormat) {
        VideoFilterConfiguration configuration = getConfiguration(filterFormat.isAd());
        Format format = filterFormat.getFormat();
        if ((format.width > 0 && format.width > configuration.maxWidth)
                || (format.height > 0 && format.height > configuration.maxHeight)) {
            filterFormat.filter(FILTER_REASON_MAX_SIZE);
        }
    }
}
