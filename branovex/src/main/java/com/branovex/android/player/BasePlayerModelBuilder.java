/*
 * Finds the track renderer builder that handles a playback type and DRM configuration, then uses
 * it to create DRM license managers, query renderer capabilities and build renderers. Builders
 * come from the registered TrackRendererPlugins; they are created once on first lookup and cached
 * in this instance. createDrmLicenseManager and getRendererCapabilities log failures and return
 * null when no builder matches or the builder throws. createRenderer instead turns both cases into
 * a thrown BranovexPlayerException. Subclasses can override the two protected lookup methods to
 * change the builder list or how a builder is chosen.
 */
package com.branovex.android.player;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmLicenseManager;
import com.branovex.android.network.DataSourceFactory;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.network.ResponseModifier;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.logutils.Log;
import com.branovex.media3.exoplayer.RendererCapabilities;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

/**
 * Base class for player model builders that looks up the
 * track renderer builders of the registered track renderer plugins.
 */
public class BasePlayerModelBuilder {

    /**
     * Null until the first lookup fills it. Later lookups reuse the same builders, so plugins
     * registered after that are not seen by this instance.
     */
    @Nullable
    private List<TrackRendererPlugin.TrackRendererBuilder> trackRendererBuilders;

    private static final String TAG = "BasePlayerModelBuilder";

    public @Nullable DrmLicenseManager createDrmLicenseManager(@NonNull Context context,
                                                               @NonNull TrackRendererPlugin.Type drmVariant,
                                                               @Nullable DrmConfiguration drmConfiguration,
                                                               @Nullable ConfigurationProvider configurationProvider,
                                                               @Nullable SSLSocketFactory sslSocketFactory,
                                                               @NonNull DataSourceFactory dataSourceFactory,
                                                               @NonNull NetworkConfiguration networkConfiguration,
                                                               @NonNull List<RequestModifier> requestModifiers,
                                                               @NonNull List<ResponseModifier> responseModifiers) {
        // The configuration is matched exactly as given, so a null one reaches isTypeSupported
        // here, unlike createRenderer, which substitutes the SDK default first.
        TrackRendererPlugin.TrackRendererBuilder trackRendererBuilder = getTrackRendererBuilder(drmVariant, drmConfiguration);
        if (trackRendererBuilder != null) {
            try {
                return trackRendererBuilder.createDrmLicenseManager(context, drmVariant, drmConfiguration, configurationProvider,
                        sslSocketFactory, dataSourceFactory, networkConfiguration, requestModifiers, responseModifiers);
            } catch (BranovexPlayerException e) {
                // A builder failure is logged and reported as null, the same result as no matching
                // builder at all.
                Log.w(TAG, "Unable to create DRM manager for builder " + trackRendererBuilder + " with drm configuration " + drmConfiguration + ": " + e.getMessage(), e);
                return null;
            }
        }

        return null;
    }

    public @Nullable RendererCapabilities getRendererCapabilities(@NonNull Context context, TrackRendererPlugin.Type drmVariant,
                                                                  @Nullable DrmConfiguration drmConfiguration) {
        // Stays null if no builder matches or the builder throws; the caller only gets null back.
        RendererCapabilities trackRenderer = null;

        TrackRendererPlugin.TrackRendererBuilder trackRendererBuilder = getTrackRendererBuilder(drmVariant, drmConfiguration);
        if (trackRendererBuilder != null) {
            try {
                trackRenderer = trackRendererBuilder.getRendererCapabilities(context, drmVariant, drmConfiguration);
            } catch (BranovexPlayerException e) {
                Log.w(TAG, "Unable to create track renderer for builder " + trackRendererBuilder + " with drm configuration " + drmConfiguration + ": " + e.getMessage(), e);
            }
        }

        return trackRenderer;
    }

    public @NonNull TrackRendererPlugin.TrackRendererContainer createRenderer(@NonNull PlayerController owner, @Nullable DrmConfiguration drmConfiguration, TrackRendererPlugin.Type drmVariant) throws BranovexPlayerException {
        TrackRendererPlugin.TrackRendererContainer trackRenderer = null;

        // A null configuration is replaced by the SDK default before lookup, so the builder
        // receives that default instead of null.
        if (drmConfiguration == null) {
            drmConfiguration = PlayerSDK.DEFAULT_DRM_CONFIGURATION;
        }

        TrackRendererPlugin.TrackRendererBuilder trackRendererBuilder = getTrackRendererBuilder(drmVariant, drmConfiguration);
        if (trackRendererBuilder != null) {
            try {
                trackRenderer = trackRendererBuilder.createRenderer(drmVariant, owner, drmConfiguration);
            } catch (BranovexPlayerException e) {
                // The failure is only logged here; the null result becomes the exception below,
                // and the original cause is left out of it.
                Log.w(TAG, "Unable to create track renderer for builder " + trackRendererBuilder + " with drm configuration " + drmConfiguration + ": " + e.getMessage(), e);
            }
        }

        if (trackRenderer == null) {
            String messageText;

            if (drmConfiguration == null) {
                messageText =  "No builder to playback type " + drmVariant + " was found!";
            } else {
                messageText =  "No builder to playback type " + drmVariant + " with DRM configuration " + drmConfiguration + " was found!";
            }

            // No cause is attached; the message names the playback type and configuration that
            // were tried.
            BranovexPlayerException pe = new BranovexPlayerException(2, 9, messageText, null);
            throw pe;
        }

        return trackRenderer;
    }


    protected @Nullable
    TrackRendererPlugin.TrackRendererBuilder getTrackRendererBuilder(TrackRendererPlugin.Type drmVariant, @Nullable DrmConfiguration drmConfiguration) {
        // Example: builders A (non-default), B (default) and C (non-default) all support the type.
        // The loop leaves winner at C and winnerDefault at B, so B is returned. With no default
        // among the matches, the last matching builder in list order wins.
        TrackRendererPlugin.TrackRendererBuilder winner = null;
        TrackRendererPlugin.TrackRendererBuilder winnerDefault = null;

        List<TrackRendererPlugin.TrackRendererBuilder> trackRendererBuilders = getTrackRendererBuilders();
        for (TrackRendererPlugin.TrackRendererBuilder builder : trackRendererBuilders) {
            if (builder.isTypeSupported(drmVariant, drmConfiguration)) {
                winner = builder;
                if (builder.isDefault()) {
                    winnerDefault = builder;
                }
            }
        }

        if (winnerDefault != null) {
            // We prefer the default
            winner = winnerDefault;
        }

        return winner;
    }

    @NonNull
    protected List<TrackRendererPlugin.TrackRendererBuilder> getTrackRendererBuilders() {
        // Each plugin's create() runs once per instance, giving one builder per plugin in the
        // order PlayerSDK returns the plugins.
        if (trackRendererBuilders == null) {
            trackRendererBuilders = new ArrayList<>();
            List<TrackRendererPlugin> plugins = PlayerSDK.getTrackRendererPlugins();
            for (TrackRendererPlugin plugin : plugins) {
                trackRendererBuilders.add(plugin.create());
            }
        }
        return trackRendererBuilders;
    }
}
