/* Stand-in for the media3 fork's BaseUrl (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.dash.manifest;

import androidx.annotation.Nullable;

import java.util.Objects;

/** One resolved BaseURL of a DASH manifest, with its DVB service location, priority and weight. */
public final class BaseUrl {

    /** Priority of a BaseURL without a DVB priority when no DVB profile is declared. */
    public static final int DEFAULT_PRIORITY = Integer.MIN_VALUE;
    /** DVB priority and weight used when a DVB profile is declared but the BaseURL sets none. */
    public static final int DEFAULT_DVB_PRIORITY = 1;
    public static final int DEFAULT_WEIGHT = 1;

    /** The absolute URL. */
    public final String url;
    /** The DVB serviceLocation, by default the URL itself. */
    public final String serviceLocation;
    public final int priority;
    public final int weight;

    public BaseUrl(String url) {
        this(url, url, DEFAULT_PRIORITY, DEFAULT_WEIGHT);
    }

    public BaseUrl(String url, String serviceLocation, int priority, int weight) {
        this.url = url;
        this.serviceLocation = serviceLocation;
        this.priority = priority;
        this.weight = weight;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BaseUrl)) {
            return false;
        }
        BaseUrl other = (BaseUrl) obj;
        return priority == other.priority && weight == other.weight && url.equals(other.url)
                && Objects.equals(serviceLocation, other.serviceLocation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, serviceLocation, priority, weight);
    }

    @Override
    public String toString() {
        return "BaseUrl(" + url + ", " + serviceLocation + ", " + priority + ", " + weight + ")";
    }
}
