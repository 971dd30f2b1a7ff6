/*
 * Fetches or removes an offline DRM license for one piece of content on a private background
 * thread. A Builder picks a PlayerPlugin from the content type and DRM configuration and creates
 * the loader, whose constructor starts its own HandlerThread. load() and remove() only post
 * messages, and HandlerCallback runs fetchLicense() or deleteLicense() on that thread. Each
 * operation creates license managers, reports through the Callback, closes the managers and then
 * posts a shutdown that quits the thread, so one loader handles one request. The static
 * fetchLicense overloads wrap this in a blocking call that waits on a semaphore and then checks
 * the key store.
 */
package com.branovex.android.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmInitDataContainer;
import com.branovex.android.drm.DrmLicenseManager;
import com.branovex.android.drm.KeyStore;
import com.branovex.android.drm.ProvisioningManager;
import com.branovex.android.network.BaseRequestModifier;
import com.branovex.android.network.DataSourceFactory;
import com.branovex.android.network.DefaultDataSourceFactory;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.network.ResponseModifier;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.media3.exoplayer.dash.manifest.InternalSourceSelector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class DrmLicenseLoader {
    private static final String TAG = "DrmLicenseLoader";
    /**
     * Message codes read by HandlerCallback; MSG_SHUTDOWN is posted after every fetch or delete,
     * so it queues behind any request already waiting.
     */
    private static final int MSG_SHUTDOWN = 0;
    private static final int MSG_FETCH = 1;
    private static final int MSG_DELETE = 2;

    /**
     * Started in the constructor and quit by MSG_SHUTDOWN; every Callback method is invoked on
     * this thread, not on the caller's.
     */
    private final HandlerThread licenseLoaderThread;
    private final Handler licenseLoaderHandler;
    private final PlayerPlugin playerPlugin;
    private final Context context;
    @NonNull
    private final List<RequestModifier> requestModifiers;
    @NonNull
    private final List<ResponseModifier> responseModifiers;
    @NonNull
    private final DataSourceFactory dataSourceFactory;
    @Nullable
    private final String contentUrl;
    @NonNull
    private final DrmConfiguration drmConfiguration;
    private final Callback callback;
    private final ManifestModifier manifestModifier;
    private final boolean mergeVideoTracks;
    @NonNull
    private final InternalSourceSelector.Factory sourceSelectorFactory;

    /**
     * Reached only through Builder.get(), which has already checked the DRM configuration and
     * found the plugin. The worker thread starts here, so every constructed loader owns a live
     * thread until a fetch or delete finishes. A null source selector factory falls back to the
     * SDK-wide default.
     */
    private DrmLicenseLoader(@NonNull final Context context,
                             @NonNull final PlayerPlugin playerPlugin,
                             @NonNull final DataSourceFactory dataSourceFactory,
                             @Nullable final String contentUrl,
                             final boolean mergeVideoTracks,
                             @NonNull final DrmConfiguration drmConfiguration,
                             @NonNull final Callback callback,
                             @Nullable final ManifestModifier manifestModifier,
                             @NonNull final List<RequestModifier> requestModifiers,
                             @NonNull final List<ResponseModifier> responseModifiers,
                             @Nullable final InternalSourceSelector.Factory sourceSelectorFactory) {
        this.context = context;
        this.playerPlugin = playerPlugin;
        this.dataSourceFactory = dataSourceFactory;
        this.contentUrl = contentUrl;
        this.mergeVideoTracks = mergeVideoTracks;
        this.drmConfiguration = drmConfiguration;
        this.callback = callback;
        licenseLoaderThread = new HandlerThread("license-loader");
        licenseLoaderThread.start();
        this.licenseLoaderHandler = new Handler(licenseLoaderThread.getLooper(), new HandlerCallback());
        this.manifestModifier = manifestModifier;
        this.requestModifiers = requestModifiers;
        this.responseModifiers = responseModifiers;
        if (sourceSelectorFactory != null) {
            this.sourceSelectorFactory = sourceSelectorFactory;
        } else {
            this.sourceSelectorFactory = PlayerSDK.DEFAULT_INTERNAL_SOURCE_SELECTOR_FACTORY;
        }
    }

    /**
     * Loads the license synchronously. The given {@link KeyStore} is set as the default key store
     * and the fetched license is written to it.
     *
     * @param playbackBundle a playback bundle filled with content URL and DRM configuration
     * @param keyStore       the keystore where the resulting license is written to
     * @return true if the license was successfully fetched and saved to the keystore
     */
    public static boolean fetchLicense(@NonNull final Bundle playbackBundle, final @NonNull KeyStore keyStore) {
        final PlayerConfig playerConfig = new PlayerConfig.Builder(playbackBundle).get();
        return fetchLicense(playerConfig, keyStore);
    }

    /**
     * Returns false without creating a loader when there is no DRM configuration or no offline id,
     * since the result is looked up by that id.
     */
    public static boolean fetchLicense(@NonNull final PlayerConfig playerConfig, final @NonNull KeyStore keyStore) {
        if (playerConfig.drmConfiguration == null) {
            return false;
        }
        if (playerConfig.drmConfiguration.offlineId == null) {
            return false;
        }
        // Starts with zero permits, so acquire() blocks until onLicenseLoaded or onError releases
        // one; no removal is requested here, so onLicenseRemoved has nothing to release.
        final Semaphore lock = new Semaphore(0);
        final DrmLicenseLoader drmLicenseLoader = new Builder(PlayerSDK.getContext(), playerConfig, new Callback() {
            @Override
            public void onLicenseLoaded() {
                lock.release();
            }

            @Override
            public void onLicenseRemoved() {
            }

            @Override
            public void onError(BranovexPlayerException error) {
                lock.release();
            }
        }).get();
        // Replaces the SDK-wide default key store before loading and leaves it in place
        // afterwards, so later users of the default store see this one too.
        PlayerSDK.DEFAULT_KEY_STORE = keyStore;
        drmLicenseLoader.load();
        // Blocks the calling thread until the worker reports back; an interrupt ends the wait with
        // false even though the fetch may still be running.
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return false;
        }
        // The result comes from the key store, not from which callback fired: true whenever an
        // entry for the offline id exists once the attempt is over.
        return keyStore.get(playerConfig.drmConfiguration.offlineId) != null;
    }

    /**
     * Throws on the caller's thread before anything is queued when the loader was built without a
     * URL, because the init data is loaded from that URL.
     */
    public void load() {
        if (contentUrl == null) {
            throw new NullPointerException("No URL to content specified");
        }
        licenseLoaderHandler.obtainMessage(MSG_FETCH).sendToTarget();
    }

    public void remove() {
        licenseLoaderHandler.obtainMessage(MSG_DELETE).sendToTarget();
    }

    /**
     * Posted rather than run directly, so the quit happens only after the current message returns.
     */
    private void close() {
        licenseLoaderHandler.obtainMessage(MSG_SHUTDOWN).sendToTarget();
    }

    /**
     * Runs on the worker thread. It asks the plugin for an init-data provider, loads video and
     * audio DRM init data from the content URL, then creates the license managers and loads both
     * init data sets into each manager in array order.
     */
    private void fetchLicense() {
        DrmLicenseManager[] managers = null;
        try {
            final PlayerPlugin.DrmInitDataProvider drmInitDataProvider = playerPlugin.createDrmInitDataProvider(manifestModifier);
            if (drmInitDataProvider == null) {
                throw new BranovexPlayerException(2, 19, "No DRM init data provider found!");
            }
            final DrmInitDataContainer drmInitDataContainer = drmInitDataProvider.loadDrmInitData(contentUrl, mergeVideoTracks, dataSourceFactory, sourceSelectorFactory);
            // Either track type alone is enough; only when both are null is there nothing to
            // request a license for.
            if (drmInitDataContainer.videoDrmInitData == null && drmInitDataContainer.audioDrmInitData == null) {
                throw new BranovexPlayerException(2, 19, "No DRM init data found!");
            }
            // The two nulls and the default network configuration are fixed here; custom headers,
            // query parameters and request or response changes reach the managers only through the
            // factory and modifier lists.
            managers = playerPlugin.createDrmLicenseManagers(context, drmConfiguration, null, null, dataSourceFactory, SdkConsts.DEFAULT_PLAYER_NETWORK_CONFIGURATION, requestModifiers, responseModifiers);
            if (managers == null || managers.length == 0) {
                throw new BranovexPlayerException(2, 19, "No DRM init data provider found!");
            }

            // The first failing manager ends the loop, so later managers are not tried and
            // onLicenseLoaded is not called.
            for (DrmLicenseManager drmLicenseManager : managers) {
                try {
                    drmLicenseManager.load(drmInitDataContainer.videoDrmInitData, drmInitDataContainer.audioDrmInitData);
                } catch (ProvisioningManager.ProvisionException e) {
                    throw new BranovexPlayerException(2, 32, "Error during provisioning: " + e.getMessage(), e);
                } catch (Exception e) {
                    throw new BranovexPlayerException(2, 19, "Error while fetching licenses: " + e.getMessage(), e);
                }
            }
            // Reached only after every manager has loaded without throwing.
            callback.onLicenseLoaded();
        } catch (BranovexPlayerException e) {
            callback.onError(e);
        } catch (Exception e) {
            callback.onError(new BranovexPlayerException(2, 19, "Error while fetching license", e));
        } finally {
            close(managers);
            close();
        }
    }

    /**
     * Removes the license stored under the configuration's offline id; only the first manager is
     * asked to remove it, then onLicenseRemoved follows. Failures reach onError with code 19 and
     * the same cleanup as a fetch runs in finally.
     */
    private void deleteLicense() {
        DrmLicenseManager[] managers = null;
        try {
            managers = playerPlugin.createDrmLicenseManagers(context, drmConfiguration, null, null, dataSourceFactory, SdkConsts.DEFAULT_PLAYER_NETWORK_CONFIGURATION, requestModifiers, responseModifiers);
            // The managers already exist when this check runs, so the finally block still closes
            // them when the id is missing.
            if (drmConfiguration.offlineId == null) {
                throw new BranovexPlayerException(2, 19, "DrmConfiguration must be set and contain a non-null offline id in order to remove a license.", null);
            }
            if (managers == null || managers.length == 0) {
                throw new BranovexPlayerException(2, 19, "Error while removing license");
            }

            managers[0].remove(drmConfiguration.offlineId);
            callback.onLicenseRemoved();
        } catch (BranovexPlayerException e) {
            callback.onError(e);
        } catch (Exception e) {
            callback.onError(new BranovexPlayerException(2, 19, "Error while removing license", e));
        } finally {
            close(managers);
            close();
        }
    }

    /**
     * A null array means creation failed or was never reached, so there is nothing to close.
     */
    private void close(@Nullable final DrmLicenseManager[] managers) {
        if (managers != null) {
            for (DrmLicenseManager m : managers) {
                m.close();
            }
        }
    }

    /**
     * Dispatches the message codes on the worker thread; returning false for an unknown code
     * leaves it unhandled.
     */
    private class HandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHUTDOWN:
                    // quit() discards anything posted after the shutdown message, so later load()
                    // or remove() calls on this loader are not handled.
                    licenseLoaderThread.quit();
                    return true;
                case MSG_FETCH:
                    fetchLicense();
                    return true;
                case MSG_DELETE:
                    deleteLicense();
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * All three methods are called on the loader's own thread, not on the thread that called
     * load() or remove().
     */
    public interface Callback {
        void onLicenseLoaded();

        void onLicenseRemoved();

        void onError(BranovexPlayerException error);
    }

    /**
     * Returns the first plugin, in PlayerSDK's order, whose isFormatSupported accepts the type and
     * configuration, or null if none does; the content type may still be -1 here when no URL was
     * given.
     */
    @Nullable
    private static PlayerPlugin findPlayerPlugin(final int contentType, @Nullable final DrmConfiguration drmConfiguration) {
        PlayerPlugin found = null;
        for (PlayerPlugin playerPlugin : PlayerSDK.getPlayerPlugins()) {
            if (playerPlugin.isFormatSupported(contentType, drmConfiguration)) {
                found = playerPlugin;
                break;
            }
        }
        return found;
    }

    /**
     * Collects settings for a DrmLicenseLoader; the DRM configuration and offline id are checked
     * only in get(), except that the PlayerConfig constructor rejects a null configuration at
     * once.
     */
    public static class Builder {
        @NonNull
        private final Context context;
        @Nullable
        private DataSourceFactory dataSourceFactory;
        @NonNull
        private final List<RequestModifier> requestModifiers;
        @NonNull
        private final List<ResponseModifier> responseModifiers;
        /**
         * -1 means not set; get() then guesses the format from the URL if there is one.
         */
        private int contentType;
        private boolean mergeVideoTracks;
        private final Callback callback;
        @Nullable
        private final String contentUrl;
        private final DrmConfiguration drmConfiguration;
        private ManifestModifier manifestModifier;
        @Nullable
        private InternalSourceSelector.Factory sourceSelectorFactory;

        /**
         * Starts with empty modifier lists, a default data source factory and the SDK-wide
         * track-merge setting.
         */
        public Builder(@NonNull Context context, @Nullable String contentUrl, @NonNull DrmConfiguration drmConfiguration, @NonNull Callback callback) {
            this.context = context;
            this.contentUrl = contentUrl;
            this.drmConfiguration = drmConfiguration;
            this.callback = callback;
            contentType = -1;
            mergeVideoTracks = PlayerSDK.MERGE_VIDEO_TRACKS;
            dataSourceFactory = new DefaultDataSourceFactory(context);
            this.requestModifiers = new ArrayList<>();
            this.responseModifiers = new ArrayList<>();
        }

        /**
         * Takes URL, DRM configuration, content type and merge setting from the config, and puts a
         * BaseRequestModifier built from it first in the request modifier list, ahead of any added
         * later.
         */
        public Builder(@NonNull Context context, @NonNull PlayerConfig playerConfig, @NonNull Callback callback) {
            this.context = context;
            this.callback = callback;
            this.contentUrl = playerConfig.contentUrl;
            this.drmConfiguration = playerConfig.drmConfiguration;
            if (this.drmConfiguration == null) {
                throw new NullPointerException("DrmConfiguration cannot be null.");
            }
            contentType = playerConfig.contentType;
            mergeVideoTracks = playerConfig.mergeVideoTracks;
            dataSourceFactory = new DefaultDataSourceFactory(context);
            requestModifiers = new ArrayList<>(List.of(new BaseRequestModifier(playerConfig)));
            responseModifiers = new ArrayList<>();
        }

        @NonNull
        public Builder contentType(int contentType) {
            this.contentType = contentType;
            return this;
        }

        @NonNull
        public Builder mergeVideoTracks(boolean merge) {
            this.mergeVideoTracks = merge;
            return this;
        }

        /**
         * Null restores a new default factory, so the field is not left null here; query or header
         * parameters set on the replaced factory are lost.
         */
        @NonNull
        public Builder dataSourceFactory(@Nullable DataSourceFactory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
            if (this.dataSourceFactory == null) {
                this.dataSourceFactory = new DefaultDataSourceFactory(context);
            }
            return this;
        }

        /**
         * Adds to whichever factory is set at call time, so set a custom factory first; a later
         * replacement does not carry these parameters over.
         */
        @NonNull
        public Builder queryParameter(@NonNull String key, @NonNull String value) {
            if (dataSourceFactory != null) {
                dataSourceFactory.addQueryParameter(key, value);
            }
            return this;
        }

        /**
         * Follows the same ordering rule as queryParameter.
         */
        @NonNull
        public Builder headerParameter(@NonNull String key, @NonNull String value) {
            if (dataSourceFactory != null) {
                dataSourceFactory.addHeaderParameter(key, value);
            }
            return this;
        }

        @NonNull
        public Builder manifestModifier(@Nullable ManifestModifier manifestModifier) {
            this.manifestModifier = manifestModifier;
            return this;
        }

        @NonNull
        public Builder sourceSelectorFactory(@Nullable InternalSourceSelector.Factory sourceSelectorFactory) {
            this.sourceSelectorFactory = sourceSelectorFactory;
            return this;
        }

        @NonNull
        public Builder addRequestModifier(@NonNull RequestModifier requestModifier) {
            this.requestModifiers.add(requestModifier);
            return this;
        }

        @NonNull
        public Builder addResponseModifier(@NonNull ResponseModifier responseModifier) {
            this.responseModifiers.add(responseModifier);
            return this;
        }

        /**
         * Rejects a missing configuration with NullPointerException and a missing offline id with
         * IllegalArgumentException. A contentType still at -1 is replaced by guessFormat(url) when
         * a URL exists; with no URL the -1 goes to the plugin lookup unchanged.
         */
        @NonNull
        public DrmLicenseLoader get() throws IllegalArgumentException, NullPointerException {
            if (drmConfiguration == null) {
                throw new NullPointerException("No DRM configuration specified");
            }
            if (drmConfiguration.offlineId == null) {
                throw new IllegalArgumentException("No offline ID specified in DRM configuration");
            }
            if (contentType == -1 && contentUrl != null) {
                contentType = PlayerConfig.guessFormat(contentUrl);
            }
            final PlayerPlugin playerPlugin = findPlayerPlugin(contentType, drmConfiguration);
            // The message lists configuration, URL and type so the failed lookup can be traced.
            if (playerPlugin == null) {
                throw new IllegalArgumentException("No plugin found for  DRM configuration = " + drmConfiguration + ", URL content = " + contentUrl + ", content type = " + contentType);
            }

            if (dataSourceFactory == null) {
                dataSourceFactory = new DefaultDataSourceFactory(context);
            }
            return new DrmLicenseLoader(context,
                    playerPlugin,
                    dataSourceFactory,
                    contentUrl,
                    mergeVideoTracks,
                    drmConfiguration,
                    callback,
                    manifestModifier,
                    requestModifiers,
                    responseModifiers,
                    sourceSelectorFactory);
        }
    }
}
