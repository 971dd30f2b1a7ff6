/*
 * A plugin that plays client-side ads: for a config that carries an ad request or schedule, the
 * player asks each provider registered with Adverts for an AdLoader.
 */
package com.branovex.android.adverts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ClientAdProvider {

    /**
     * @return A loader for the request, or null if this provider does not handle it. The request
     * is null when the config only carries an ad schedule.
     */
    @Nullable
    AdLoader createAdLoader(@Nullable AdRequest request);

    /**
     * @return The provider's display name.
     */
    @NonNull
    String getName();
}
