/* Stand-in for the media3 fork's CryptoConfig (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.decoder;

/** Configuration a decoder needs to decrypt protected input; implemented by DRM modules. */
public interface CryptoConfig {
}
