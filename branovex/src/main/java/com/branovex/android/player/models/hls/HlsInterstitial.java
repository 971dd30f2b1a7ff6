/*
 * Immutable value holder for one HLS interstitial: the URL of its asset or asset list, its
 * identifier, an optional cue, a duration, and start and resume offsets in microseconds. The
 * nested Asset pairs a single URI with a duration. Both constructors store every argument as
 * given, without checks.
 */
package com.branovex.android.player.models.hls;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Represents a single HLS Interstitial
 */
public final class HlsInterstitial {

    /**
     * Represents a single asset
     */
    public static final class Asset {

        public final Uri  uri;
        public final int duration;

        public Asset(final Uri uri, final int duration) {
            this.uri = uri;
            this.duration = duration;
        }
    }

    /**
     * Both URLs are nullable and the constructor never checks that at least one is set, so readers
     * must handle both being null.
     */
    @Nullable public final Uri    assetListUrl;
    @Nullable public final Uri    assetUrl;
    @NonNull public final  String id;
    @Nullable public final String cue;
    public final           int    duration;
    /**
     * In microseconds
     */
    public final           long   resumeOffsetUs;
    /**
     * In microseconds
     */
    public final           long   startOffsetUs;

    public HlsInterstitial(final @Nullable Uri assetListUrl,
                           final @Nullable Uri assetUrl,
                           final @NonNull String id,
                           final @Nullable String cue,
                           final int duration,
                           final long resumeOffsetUs,
                           final long startOffsetUs) {
        this.assetListUrl = assetListUrl;
        this.assetUrl = assetUrl;
        this.id = id;
        this.cue = cue;
        this.duration = duration;
        this.resumeOffsetUs = resumeOffsetUs;
        this.startOffsetUs = startOffsetUs;
    }

}
