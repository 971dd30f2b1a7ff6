/*
 * Plugin whose register call logs initialization and sets a static flag, and whose getId returns
 * the identifier "channels-plugin".
 */
package com.branovex.sdk.channels;

import androidx.annotation.NonNull;

import com.branovex.android.Plugin;
import com.branovex.logutils.Log;

public class ChannelsPlugin extends Plugin {
    private static final String TAG = "ChannelsPlugin";

    /**
     * Stays false until register runs; visible only inside this package.
     */
    static boolean REGISTERED = false;

    @Override
    protected void register() {
        Log.i(TAG, "Initialized Channels Plugin");
        REGISTERED = true;
    }

    @NonNull
    @Override
    public String getId() {
        return "channels-plugin";
    }
}
