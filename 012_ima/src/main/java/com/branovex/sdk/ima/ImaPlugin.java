package com.branovex.sdk.ima;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.ViewGroup;

import com.branovex.android.Plugin;
import com.branovex.android.adverts.AdSession;
import com.branovex.android.adverts.AdSessionProvider;
import com.branovex.android.adverts.Adverts;
import com.branovex.android.player.IPlayerView;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;

public class ImaPlugin extends Plugin implements AdSessionProvider {
    private static final String TAG = "ImaPlugin";
    static final String PROVIDER_NAME = "IMA";
    private boolean enabled = true;
    @Nullable
    private ImaSdkSettings imaSdkSettings;

    @Override
    protected void register() {
        Log.i(TAG, "Plugin registered: " + PROVIDER_NAME);
        Adverts.addSessionProvider(this);
    }


    @Override
    public String getId() {
        return "plugin_ima";
    }

    @Override
    public AdSession create(Context context, @NonNull IPlayerView adPlayerView, @NonNull ViewGroup adOsdView, @NonNull IPlayerView contentPlayerView) {
        AdSession session = null;
        if (enabled) {
            session = new ImaAdSession(context, imaSdkSettings, adPlayerView, adOsdView, contentPlayerView);
        }
        return session;
    }

    @NonNull
    @Override
    public String getName() {
        return PROVIDER_NAME;
    }

    /**
     * Enables or disables the creation of ad sessions by this plugin.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Sets the settings used to configure the plugin's IMA SDK instance.
     */
    public void setImaSdkSettings(@Nullable ImaSdkSettings imaSdkSettings) {
        this.imaSdkSettings = imaSdkSettings;
    }

    /**
     * Returns the settings used to configure the plugin's IMA SDK instance or null, if default settings will be used.
     */
    @Nullable
    public ImaSdkSettings getImaSdkSettings() {
        return imaSdkSettings;
    }
}
