/*
 * A LicenseLoader that reads the licence from the application's AndroidManifest.xml, from the
 * <meta-data> element named META_DATA_KEY inside <application>. The value may be the licence
 * text itself (android:value) or a string resource holding it (android:resource).
 */
package com.branovex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;

public class ManifestLicenseLoader implements LicenseLoader {

    /**
     * Name of the application meta-data entry that holds the licence.
     */
    public static final String META_DATA_KEY = "com.branovex.license";

    @NonNull
    private final Context context;

    public ManifestLicenseLoader(@NonNull Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * @throws PackageManager.NameNotFoundException if the application info cannot be read
     * @throws IllegalStateException if the manifest holds no licence entry
     */
    @NonNull
    @Override
    public byte[] getLicenseData() throws PackageManager.NameNotFoundException {
        ApplicationInfo info = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        Bundle metaData = info.metaData;
        Object value = metaData != null ? metaData.get(META_DATA_KEY) : null;
        String license;
        if (value instanceof Integer) {
            license = context.getString((Integer) value);
        } else if (value != null) {
            license = value.toString();
        } else {
            throw new IllegalStateException("No licence found in the manifest meta-data " + META_DATA_KEY);
        }
        return license.getBytes(StandardCharsets.UTF_8);
    }
}
