/* Stand-in for the media3 fork's MediaDrmCallback (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.drm;

import java.util.UUID;

/** Sends the provisioning and licence requests of a MediaDrm to their servers. */
public interface MediaDrmCallback {

    /** Returns the response body of the provisioning server. */
    byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request)
            throws MediaDrmCallbackException;

    /** Returns the response body (the licence) of the licence server. */
    byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request)
            throws MediaDrmCallbackException;
}
