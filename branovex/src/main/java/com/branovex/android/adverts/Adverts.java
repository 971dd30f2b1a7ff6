/*
 * Registry of the ad providers that plugins add when they register. The player walks the client
 * providers for configs with an ad request or schedule and the server providers otherwise, in the
 * order they were added. A provider added twice is kept once.
 */
package com.branovex.android.adverts;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Adverts {

    private static final List<ClientAdProvider> clientProviders = new CopyOnWriteArrayList<>();
    private static final List<ServerAdProvider> serverProviders = new CopyOnWriteArrayList<>();

    private Adverts() {
    }

    public static void addProvider(@NonNull ClientAdProvider provider) {
        if (!clientProviders.contains(provider)) {
            clientProviders.add(provider);
        }
    }

    /**
     * Same as {@link #addServerProvider(ServerAdProvider)}.
     */
    public static void addProvider(@NonNull ServerAdProvider provider) {
        addServerProvider(provider);
    }

    public static void addServerProvider(@NonNull ServerAdProvider provider) {
        if (!serverProviders.contains(provider)) {
            serverProviders.add(provider);
        }
    }

    /**
     * @return The client providers in registration order; the list can't be modified.
     */
    @NonNull
    public static List<ClientAdProvider> getClientProviders() {
        return Collections.unmodifiableList(clientProviders);
    }

    /**
     * @return The server providers in registration order; the list can't be modified.
     */
    @NonNull
    public static List<ServerAdProvider> getServerProviders() {
        return Collections.unmodifiableList(serverProviders);
    }
}
