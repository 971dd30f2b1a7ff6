/*
 * Supplies device and framework details to Conviva from Android Build constants and the given
 * Context. Only getDeviceType does real work: it prefers a television UI mode (SETTOP), then the
 * tablet check in Analytics, and falls back to UNKNOWN when the context is null or the tablet
 * check throws.
 */
package com.branovex.sdk.conviva;

import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import com.branovex.analytics.Analytics;
import com.conviva.api.Client;
import com.conviva.api.system.IMetadataInterface;

/**
 * Tries to take metadata from the Android platform.
 *
 */
class AndroidMetadata implements IMetadataInterface {

    private final static String TAG = "AndroidMetadata";

    /**
     * May be null; getDeviceType checks it before each use and goes straight to UNKNOWN when it
     * is.
     */
    private final Context context;

    AndroidMetadata(Context context) {
        this.context = context;
    }

    @Override
    public String getAndroidBuildModel() {
        return Build.MODEL;
    }

    @SuppressLint("ObsoleteSdkInt")
    @Override
    public Client.DeviceType getDeviceType() {

        // The UI mode check is skipped below HONEYCOMB_MR2, and a mode other than television falls
        // through to the tablet check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && context != null) {
            // A television UI mode identifies the device as a settop box
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager != null) {
                int uimode = uiModeManager.getCurrentModeType();
                if (uimode == Configuration.UI_MODE_TYPE_TELEVISION) {
                    return Client.DeviceType.SETTOP;
                }
            }
        }

        // In case we are not able to determine it via the UI manager we do the legacy calculation
        if (context != null) {
            try {
                // An exception from the tablet check is logged, and the method then returns
                // UNKNOWN.
                return Analytics.isTablet(context) ? Client.DeviceType.TABLET : Client.DeviceType.MOBILE;
            } catch (Exception e) {
                Log.e(TAG, "Unable to check device type: " + e.getMessage(), e);
            }
        }

        return Client.DeviceType.UNKNOWN;
    }

    @Override
    public String getDeviceVersion() {
        return null;
    }

    @Override
    public String getDeviceModel() {
        return Build.MODEL;
    }

    @Override
    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getDeviceBrand() {
        return Build.BRAND;
    }

    @Override
    public String getOperatingSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getFrameworkName() {
        // Matches the player type that the session sets on the state manager.
        return "BranoVex-SDK";
    }

    @Override
    public String getFrameworkVersion() {
        return "4.1.10";
    }

    @Override
    public void release() {

    }
}
