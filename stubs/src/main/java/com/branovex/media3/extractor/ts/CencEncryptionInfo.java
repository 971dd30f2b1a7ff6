/* Stand-in for the media3 fork's CencEncryptionInfo (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.ts;

import androidx.annotation.Nullable;

/**
 * Fork addition: how an IPTV elementary stream is protected, from the PMT's CA descriptor: the CA
 * private data, the CA system id, whether it is the video stream, and the DRM system and licence
 * URL configured for the channel.
 */
public final class CencEncryptionInfo {

    public final byte[] caPrivateData;
    public final int caSystemId;
    public final boolean isVideo;
    public final int drmSystem;
    @Nullable
    public final String licenseUrl;

    public CencEncryptionInfo(byte[] caPrivateData, int caSystemId, boolean isVideo, int drmSystem,
            @Nullable String licenseUrl) {
        this.caPrivateData = caPrivateData;
        this.caSystemId = caSystemId;
        this.isVideo = isVideo;
        this.drmSystem = drmSystem;
        this.licenseUrl = licenseUrl;
    }
}
