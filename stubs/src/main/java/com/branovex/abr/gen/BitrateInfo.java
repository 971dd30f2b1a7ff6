/*
 * Stand-in for the native common ABR library's BitrateInfo (com.branovex.abr.gen, built from
 * native code that is not available here): a bandwidth estimate and whether it is still the
 * default one given before any download was measured.
 */
package com.branovex.abr.gen;

public class BitrateInfo {

    private final long bitrate;
    private final boolean isDefault;

    public BitrateInfo(long bitrate, boolean isDefault) {
        this.bitrate = bitrate;
        this.isDefault = isDefault;
    }

    /** Estimated bandwidth in bits per second. */
    public long getBitrate() {
        return bitrate;
    }

    /** True while no download has been measured and the estimate is the default. */
    public boolean getIsDefault() {
        return isDefault;
    }
}
