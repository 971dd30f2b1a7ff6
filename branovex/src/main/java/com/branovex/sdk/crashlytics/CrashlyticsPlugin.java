package com.branovex.sdk.crashlytics;

import android.util.Log;

import com.branovex.analytics.Crashlog;
import com.branovex.android.Plugin;

/**
 * This plugin registers a reporter that forwards crash info to Crashlytics.
 */
public class CrashlyticsPlugin extends Plugin {
    private static final String TAG = "CrashlyticsPlugin";

    @Override
    protected void register() {
        Log.i(TAG, "Registering Crashlytics reporter");
        Crashlog.addReporter(new CrashlyticsReporter());
    }
}
