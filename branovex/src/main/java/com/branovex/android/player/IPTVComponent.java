/*
 * Controller component that lets callers push an analytics event dispatcher and a transfer
 * listener into an IPTVPlayerPlugin. It holds the plugin only through a WeakReference, so both
 * setters silently do nothing once the plugin has been collected. The lifecycle callbacks do
 * nothing.
 */
package com.branovex.android.player;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.media3.datasource.TransferListener;
import com.branovex.media3.exoplayer.analytics.IptvAnalyticsListener;

import java.lang.ref.WeakReference;

public class IPTVComponent implements PlayerControllerPlugin.Component {

    private final WeakReference<IPTVPlayerPlugin> iptvPlayerPluginWeakReference;

    public IPTVComponent(@NonNull IPTVPlayerPlugin iptvPlayerPlugin) {
        iptvPlayerPluginWeakReference = new WeakReference<>(iptvPlayerPlugin);
    }

    @NonNull
    @Override
    public Class id() {
        // Uses the runtime class as the id, so a subclass gets a different id than IPTVComponent.
        return getClass();
    }

    public void setEventDispatcher(@Nullable IptvAnalyticsListener.EventDispatcher dispatcher) {
        // Taking one strong reference keeps the plugin from being cleared between the null check
        // and the call.
        IPTVPlayerPlugin strongRef = iptvPlayerPluginWeakReference.get();
        if (strongRef != null) {
            strongRef.setDispatcher(dispatcher);
        }
    }

    public void setTransferListener(@Nullable TransferListener transferListener) {
        // Same pattern as setEventDispatcher; a null listener is passed on as is.
        IPTVPlayerPlugin strongRef = iptvPlayerPluginWeakReference.get();
        if (strongRef != null) {
            strongRef.setTransferListener(transferListener);
        }
    }

    @Override
    public void onOpenBundle(@NonNull PlayerController controller, @NonNull Bundle bundle) {
        // NOP
    }

    @Override
    public void onOpenState(@NonNull PlayerController controller, @NonNull PlayerConfig state) {
        // NOP
    }

    @Override
    public void onDestroy(@NonNull PlayerController controller) {
        // NOP
    }

}
