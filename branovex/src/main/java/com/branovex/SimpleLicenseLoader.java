/*
 * A LicenseLoader for a licence the application passes as a string (PlayerSDK.init(context,
 * code)).
 */
package com.branovex;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;

public class SimpleLicenseLoader implements LicenseLoader {

    @Nullable
    private final String licenseCode;

    public SimpleLicenseLoader(@Nullable String licenseCode) {
        this.licenseCode = licenseCode;
    }

    /**
     * @return the UTF-8 bytes of the code; empty for a null code
     */
    @NonNull
    @Override
    public byte[] getLicenseData() {
        return licenseCode == null ? new byte[0] : licenseCode.getBytes(StandardCharsets.UTF_8);
    }
}
