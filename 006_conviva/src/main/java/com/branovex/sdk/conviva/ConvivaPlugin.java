/*
 * Wires Conviva analytics into the player: register builds a ConvivaControllerPlugin from lazily
 * created client and system settings and hands it to PlayerSDK, unless setEnabled(false) was
 * called first. The getters cache their settings objects, so instances fetched and adjusted before
 * registration are the same ones the controller receives.
 */
package com.branovex.sdk.conviva;

import android.support.annotation.NonNull;
import android.util.Log;

import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;
import com.conviva.api.ClientSettings;
import com.conviva.api.SystemSettings;

public class ConvivaPlugin extends Plugin {
    private static final String TAG = "ConvivaPlugin";

    private final String convivaCustomerKey;
    private ConvivaControllerPlugin controllerPlugin;
    /**
     * Defaults to true, and is only read inside register, so it must be set before registration to
     * take effect.
     */
    private boolean enabled = true;
    private ClientSettings clientSettings;
    private SystemSettings systemSettings;


    /**
     * @param convivaCustomerKey Your Conviva customer key.
     */
    public ConvivaPlugin(@NonNull String convivaCustomerKey) {
        this.convivaCustomerKey = convivaCustomerKey;
    }

    protected void register() {

        if (!enabled) {
            return;
        }

        Log.d(TAG, "Registered ConvivaPlugin");
        try {
            controllerPlugin = new ConvivaControllerPlugin(getClientSettings(), getSystemSettings());
        } catch (Exception e) {
            // If building the settings or the controller throws, nothing is registered with
            // PlayerSDK.
            e.printStackTrace();
            return;
        }

        PlayerSDK.register(controllerPlugin);
    }

    /**
     * Returns currently used system settings configuration.
     */
    public SystemSettings getSystemSettings() {
        if (systemSettings == null) {
            systemSettings = new SystemSettings();
        }
        return systemSettings;
    }

    /**
     * Returns currently used client settings configuration
     */
    public ClientSettings getClientSettings() throws Exception {
        if (clientSettings == null) {
            // Built once from the customer key and cached; if the constructor throws, the field
            // stays null and the next call tries again.
            clientSettings = new ClientSettings(convivaCustomerKey);
        }

        return clientSettings;
    }

    /**
     * Enables or disables Conviva completely.
     *
     * @param enabled false to skip registering the Conviva controller plugin
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
