/*
 * How well a DRM system protects content on this device. A lower level means stronger
 * protection: SECURE_MEDIA_PATH (Widevine L1: decryption and decoding in trusted hardware),
 * ROOT_OF_TRUST (L2: decryption in trusted hardware, decoding not), SOFTWARE (L3).
 */
package com.branovex.android.drm;

public enum SecurityLevel {
    SECURE_MEDIA_PATH(1),
    ROOT_OF_TRUST(2),
    SOFTWARE(3);

    /**
     * Lower is more secure.
     */
    public final int level;

    SecurityLevel(int level) {
        this.level = level;
    }
}
