/*
 * Acts as the player's central hub: it routes listener registration to one shared PlayerListeners
 * aggregate and holds per-player state that other threads may touch. That state includes the
 * ExoPlayer, track selector, config, data source factory, SSL factory, ad loader and effective
 * URL, mostly kept in AtomicReference holders. Network access is built in layers:
 * getModifierDataSourceFactory wraps the lazily created, cached base factory from
 * getDataSourceFactory together with the request and response modifier lists. Transfer, redirect
 * and effective URL callbacks from those factories flow back into the listener aggregate. Some
 * registration methods switch a feature on for the first listener and off after the last one. The
 * backgrounding, live start time and catch-up helpers read the current ExoPlayer timeline and
 * manifest.
 */
package com.branovex.android.player;
import android.net.Uri;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.branovex.android.PlayerSDK;
import com.branovex.android.adverts.AdClientInterface;
import com.branovex.android.adverts.AdInterface;
import com.branovex.android.adverts.AdLoader;
import com.branovex.android.network.DataSourceFactory;
import com.branovex.android.network.DefaultDataSourceFactory;
import com.branovex.android.network.HttpListener;
import com.branovex.android.network.ModifierDataSourceFactory;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.network.ResponseModifier;
import com.branovex.android.player.audiofocus.AudioFocusLossListener;
import com.branovex.android.player.models.mpd.EventMessage;
import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.Timeline;
import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.datasource.TransferListener;
import com.branovex.media3.exoplayer.AudioFocusCallback;
import com.branovex.media3.exoplayer.ExoPlayer;
import com.branovex.media3.exoplayer.dash.manifest.AdaptationSet;
import com.branovex.media3.exoplayer.dash.manifest.DashManifest;
import com.branovex.media3.exoplayer.dash.manifest.InternalSourceSelector;
import com.branovex.media3.exoplayer.dash.manifest.Representation;
import com.branovex.utils.TimeUtils;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLSocketFactory;

/**
 * Fields wrapped in AtomicReference can be read and written from different threads without locks;
 * the plain fields, such as playerState, backgrounded and the catch-up config, have no such guard.
 */
public class PlayerController {

    /**
     * Every add and remove method below delegates here, and every event this controller reports is
     * dispatched through one of its fire methods.
     */
    @NonNull
    protected final PlayerListeners playerListeners;

    /** The current state of the player. This value is INDEPENDENT of the states from the internal ExoPlayer instance. */
    @NonNull
    private State playerState = State.Idle;

    /**
     * May hold null; methods copy it into a local with get() once and use only that copy, so a
     * concurrent change cannot swap the instance halfway through a method.
     */
    @NonNull
    private final AtomicReference<ExoPlayer> player;

    /**
     * While this holds null, setBackgrounded does nothing and leaves the backgrounded flag
     * unchanged.
     */
    @NonNull
    private AtomicReference<ExtendedTrackSelector> trackSelector;

    /**
     * Exposed through getMainHandler; the background-exit refresh uses playerHandler instead.
     */
    @NonNull
    private final Handler mainHandler;

    /**
     * Handler used by this player.
     */
    @NonNull
    private final Handler playerHandler;

    /** The configuration that was used to prepare or construct content. */
    @NonNull
    protected AtomicReference<PlayerConfig> originalPlayerConfig;

    /** The effective url reported by the modifier data source factory. The last update wins. */
    @NonNull
    private final AtomicReference<Uri> effectiveUrl;

    /** Contains all renderers used by this player. */
    @NonNull
    private final List<TrackRendererPlugin.TrackRendererContainer> trackRendererContainers;

    /**
     * Factory used to create the data source instances required to play the media. Based on {@link com.branovex.android.network.DefaultDataSourceFactory}
     */
    @NonNull
    private AtomicReference<DataSourceFactory> dataSourceFactory;

    /**
     * Stored and returned as given; null means no custom SSL socket factory is set.
     */
    @NonNull
    private AtomicReference<SSLSocketFactory> sslSocketFactory;

    /**
     * Returned as the same instance by every getBandwidthMeterWrapper call.
     */
    @NonNull
    private final BandwidthMeterWrapper bandwidthMeterWrapper;

    /**
     * Selector to modify the manifest for playback.
     */
    @Nullable
    private ExternalSourceSelector externalSourceSelector;

    /**
     * Null means use the default; getInternalSourceSelectorFactory replaces null with
     * PlayerSDK.DEFAULT_INTERNAL_SOURCE_SELECTOR_FACTORY when it is read.
     */
    @Nullable
    private InternalSourceSelector.Factory internalSourceSelectorFactory;

    /**
     * Configuration provider to change configuration settings.
     */
    @Nullable
    private ConfigurationProvider configurationProvider;

    /**
     * Backs both getAudioFocusCallback and getAudioFocusLossListener, which may each return null.
     */
    private final AudioFocusCoordinator audioFocusCoordinator = new AudioFocusCoordinator();

    /**
     * At most one is registered with playerListeners at any time; setPeriodInfoProvider removes
     * the old one before it adds a replacement.
     */
    @Nullable
    private PeriodAdListener periodAdListener;

    /**
     * Null when the current playback has no ad loader; setAdLoader also passes each new value on
     * to adInterfaceImpl.
     */
    @NonNull
    private AtomicReference<AdLoader> adLoader;

    /**
     * Handed out by getAdInterface and given to every PeriodAdListener created in
     * setPeriodInfoProvider.
     */
    @NonNull
    private final AdInterfaceImpl adInterfaceImpl;

    /**
     * Returned as the same instance by every getAdClientInterface call.
     */
    @NonNull
    private final AdClientInterfaceImpl adClientInterfaceImpl;

    /** Index of the secondary display. Defaults to <code>1</code>. */
    private int secondaryDisplay = 1;

    /**
     * Changed only by setBackgrounded, and only while a track selector exists.
     */
    private boolean backgrounded = false;

    /**
     * Written by setDisableAnalytics; true asks for analytics reporting to be turned off.
     */
    private boolean disableAnalytics = false;

    /** A list containing all registered request modifiers. */
    @NonNull
    private final List<RequestModifier> requestModifiers;

    /** A list containing all registered response modifiers. */
    @NonNull
    private final List<ResponseModifier> responseModifiers;

    /**
     * Non-null exactly while catch-up is active; enableCatchup and disableCatchup use it as their
     * on/off flag, which makes repeated calls of either one no-ops.
     */
    @Nullable
    private TrickplayConfiguration catchupTrickplayConfiguration;

    /**
     * Enabled when the first EventStreamListListener is added and disabled when the last one is
     * removed.
     */
    private EventStreamListProvider eventStreamListProvider;

    // Interface

    public void addMetadataListener(@NonNull MetadataListener metadataListener) {
        playerListeners.addListener(metadataListener);
    }

    public void addCustomDashEventListener(@NonNull CustomDashEventListener customDashEventListener) {
        playerListeners.addListener(customDashEventListener);
    }

    public void removeCustomDashEventListener(@NonNull CustomDashEventListener customDashEventListener) {
        playerListeners.removeListener(customDashEventListener);
    }

    /**
     * Adds a listener for event stream events and enables the event metadata listener.
     *
     * @param listener the listener to add
     */
    public void addEventStreamListener(@NonNull EventStreamListener listener) {
        // The metadata listener is enabled on every add, not only the first; removal turns it off
        // only once no event stream listener remains.
        enableEventMetadataListener();

        playerListeners.addListener(listener);
    }

    public void removeEventStreamListener(@NonNull EventStreamListener listener) {
        playerListeners.removeListener(listener);
        // The check runs after removal, so the metadata listener is disabled only when the list is
        // left empty. If the list was already empty, removing an unknown listener still triggers
        // the disable call.
        if (playerListeners.getEventStreamListeners().isEmpty()) {
            disableEventMetadataListener();
        }
    }

    /**
     * Add a listener to receive updates of all event streams.
     * @param listener The listener to add.
     */
    public void addEventStreamListListener(@NonNull EventStreamListListener listener) {
        // The check runs before adding, so an empty list means this listener is the first one and
        // the provider is enabled once, when the count goes from zero to one.
        if (playerListeners.getEventStreamListListeners().isEmpty()) {
            eventStreamListProvider.enable();
        }
        playerListeners.addListener(listener);
    }

    /**
     * Removes a listener to receive updates of all event streams.
     * @param listener The listener to remove.
     */
    public void removeEventStreamListListener(@NonNull EventStreamListListener listener) {
        playerListeners.removeListener(listener);
        // Mirrors the add path: the provider is disabled only once the list becomes empty after
        // this removal.
        if (playerListeners.getEventStreamListListeners().isEmpty()) {
            eventStreamListProvider.disable();
        }
    }

    /**
     * Adds a timeline listener.
     * @param listener The listener to add.
     */
    public void addTimelineListener(@NonNull TimelineListener listener) {
        playerListeners.addListener(listener);
    }

    public void addTimelineChangedListener(TimelineChangedListener listener) { playerListeners.addListener(listener);}

    public void addPeriodChangedListener(PeriodChangedListener listener) { playerListeners.addListener(listener);}


    public void addTrackSelectionListener(@NonNull TrackSelectionListener trackSelectionListener) {
        playerListeners.addListener(trackSelectionListener);
    }

    public void removeMetadataListener(@NonNull MetadataListener metadataListener) {
        playerListeners.removeListener(metadataListener);
    }

    public void removeTimelineListener(@NonNull TimelineListener listener) {
        playerListeners.removeListener(listener);
    }

    public void removeTimelineChangedListener(TimelineChangedListener listener) {
        playerListeners.removeListener(listener);
    }

    public void removePeriodChangedListener(@NonNull PeriodChangedListener periodChangedListener) {
        playerListeners.removeListener(periodChangedListener);
    }

    public void addPlayerControllerListener(@NonNull PlayerControllerListener listener) {
        this.playerListeners.addListener(listener);
    }

    public void removePlayerControllerListener(@NonNull PlayerControllerListener listener) {
        this.playerListeners.removeListener(listener);
    }

    /**
     * Adds a listener to receive event messages
     *
     * @param eventMessagesListener the listener that we register.
     */
    public void addEventMessagesListener(@NonNull EventMessagesListener eventMessagesListener) {
        this.playerListeners.addListener(eventMessagesListener);
    }

    /**
     * Removes a listener that listen for event messages
     *
     * @param eventMessagesListener the listener that we remove.
     */
    public void removeEventMessagesListener(@NonNull EventMessagesListener eventMessagesListener) {
        this.playerListeners.removeListener(eventMessagesListener);
    }

    public void removeTrackSelectionListener(@NonNull TrackSelectionListener listener) {
        playerListeners.removeListener(listener);
    }

    public void addVideoRendererListener(@NonNull com.branovex.android.player.VideoRendererListener videoRendererListener) {
        playerListeners.addListener(videoRendererListener);
    }

    public void removeVideoRendererListener(@NonNull com.branovex.android.player.VideoRendererListener videoRendererListener) {
        playerListeners.removeListener(videoRendererListener);
    }

    /**
     * Adds a listener to get notified about video metadata. The video metadata listener is
     * enabled on the player when the first listener is added.
     *
     * @param videoMetadataListener the listener that will receive video metadata
     */
    public void addVideoMetadataListener(@NonNull VideoMetadataListener videoMetadataListener) {
        final ExoPlayer player = getPlayer();
        // Computed before adding because the list is never empty afterwards. With no player yet,
        // nothing is enabled here, and later adds also skip enabling because the list is then
        // non-empty.
        final boolean firstListener = player != null && this.playerListeners.getVideoMetadataListeners().isEmpty();
        playerListeners.addListener(videoMetadataListener);

        if (firstListener) {
            enableVideoMetadataListener(player, true);
        }
    }

    public void removeVideoMetadataListener(@NonNull VideoMetadataListener videoMetadataListener) {
        playerListeners.removeListener(videoMetadataListener);

        final ExoPlayer player = getPlayer();
        // Computed after removal, so the video metadata listener is switched off only when this
        // was the last one and a player exists.
        final boolean lastListener = player != null && this.playerListeners.getVideoMetadataListeners().isEmpty();
        if (lastListener) {
            enableVideoMetadataListener(player, false);
        }
    }

    public void addAudioRendererListener(@NonNull AudioRendererListener audioRendererListener) {
        playerListeners.addListener(audioRendererListener);
    }

    public void removeAudioRendererListener(@NonNull AudioRendererListener audioRendererListener) {
        playerListeners.removeListener(audioRendererListener);
    }

    public void addCatchupListener(@NonNull CatchupListener catchupListener) {
        playerListeners.addListener(catchupListener);
    }

    public void removeCatchupListener(@NonNull CatchupListener catchupListener) {
        playerListeners.removeListener(catchupListener);
    }

    public void addHttpListener(@NonNull HttpListener httpListener) {
        playerListeners.addListener(httpListener);
    }

    public void removeHttpListener(@NonNull HttpListener httpListener) {
        playerListeners.removeListener(httpListener);
    }

    /**
     * Registers a listener which is notified about request uri changes.
     */
    public void addRequestModifierListener(@NonNull RequestModifier.Listener requestModifierListener) {
        playerListeners.addListener(requestModifierListener);
    }

    /**
     * Unregisters the given request modifier listener.
     */
    public void removeRequestModifierListener(@NonNull RequestModifier.Listener requestModifierListener) {
        playerListeners.removeListener(requestModifierListener);
    }

    /**
     * Registers a listener which is invoked for every effective url seen by the player.
     */
    public void addEffectiveUrlListener(@NonNull EffectiveUrlListener effectiveUrlListener) {
        playerListeners.addListener(effectiveUrlListener);
    }

    /**
     * Unregisters the given effective url listener.
     */
    public void removeEffectiveUrlListener(@NonNull EffectiveUrlListener effectiveUrlListener) {
        playerListeners.removeListener(effectiveUrlListener);
    }

    public void addRequestModifier(@NonNull RequestModifier requestModifier) {
        // This same list is passed to every ModifierDataSourceFactory that
        // getModifierDataSourceFactory creates.
        this.requestModifiers.add(requestModifier);
    }

    public void removeRequestModifier(@NonNull RequestModifier requestModifier) {
        // Follows List.remove(Object): only the first equal entry is removed, and an absent entry
        // is ignored.
        this.requestModifiers.remove(requestModifier);
    }

    public List<RequestModifier> getRequestModifiers() {
        // Callers get a read-only view; later add and remove calls show up in it, but it cannot be
        // changed through the view.
        return Collections.unmodifiableList(requestModifiers);
    }

    public void addResponseModifier(@NonNull ResponseModifier responseModifier) {
        this.responseModifiers.add(responseModifier);
    }

    public void removeResponseModifier(@NonNull ResponseModifier responseModifier) {
        this.responseModifiers.remove(responseModifier);
    }

    public List<ResponseModifier> getResponseModifiers() {
        // Read-only view over the live list, matching getRequestModifiers.
        return Collections.unmodifiableList(responseModifiers);
    }

    /**
     * Returns the ID of the secondary display.
     *
     * Defaults to <code>1</code>.
     *
     * @see android.view.Display#DEFAULT_DISPLAY
     */
    public int getSecondaryDisplay() {
        return secondaryDisplay;
    }

    /**
     * Sets the ID of the secondary display.
     *
     * @param secondaryDisplay the ID of the display to use.
     */
    public void setSecondaryDisplay(int secondaryDisplay) {
        this.secondaryDisplay = secondaryDisplay;
    }

    /**
     * Will lazily create and return the DataSourceFactory to use for playback.
     */
    @NonNull
    public DataSourceFactory getDataSourceFactory() {
        // Read once into a local; when nothing is cached, the default factory is built and stored,
        // so later calls and every modifier factory share it.
        DataSourceFactory factory = dataSourceFactory.get();
        if (factory == null) {
            factory = new DefaultDataSourceFactory(
                    getContext(),
                    new TransferListener() {
                        @Override
                        public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
                        }

                        @Override
                        public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
                            // Each transfer callback passes its source, spec and network flag
                            // unchanged to the matching listener fire method.
                            playerListeners.fireOnTransferStart(source, dataSpec, isNetwork);
                        }

                        @Override
                        public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
                            playerListeners.fireOnBytesTransferred(source, dataSpec, isNetwork, bytesTransferred);
                        }

                        @Override
                        public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
                            playerListeners.fireOnTransferEnd(source, dataSpec, isNetwork);
                        }
                    },
                    new HttpListener() {
                        @Override
                        public void onRedirect(int requestType, int httpCode, @NonNull URL from, @NonNull URL to) {
                            // Redirects are reported with the request type, HTTP status and both
                            // URLs exactly as received.
                            playerListeners.fireOnHttpRedirect(requestType, httpCode, from, to);
                        }
                    },
                    this
            );
            // After setDataSourceFactory(null) clears this cache, the next call builds a fresh
            // default factory.
            dataSourceFactory.set(factory);
        }
        return factory;
    }

    /**
     * @param dataSourceFactory The data source factory to use for playback, if null, the default factory will be used.
     *
     */
    public void setDataSourceFactory(@Nullable DataSourceFactory dataSourceFactory) {
        // Null clears the cached factory, so the next getDataSourceFactory call lazily creates the
        // default again; a non-null value is used as-is from then on.
        this.dataSourceFactory.set(dataSourceFactory);
    }

    @Nullable
    public SSLSocketFactory getSSLSocketFactory() {
        return sslSocketFactory.get();
    }

    /**
     * Sets a custom ssl socket factory on this player.
     * @param sslSocketFactory the custom ssl socket factory or <code>null</code>
     */
    public void setSSLSocketFactory(@Nullable SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory.set(sslSocketFactory);
    }

    @NonNull
    public BandwidthMeterWrapper getBandwidthMeterWrapper() {
        return bandwidthMeterWrapper;
    }

    /**
     * Set a SourceSelector, it is possible it is not set and will always return no changes.
     *
     * @param sourceSelector if null, it will not be used.
     *
     * @deprecated Use setInternalSourceSelectorFactory or setExternalSourceSelector.
     */
    @Deprecated
    public void setSourceSelector(@Nullable SourceSelector sourceSelector) {
        // Forwards to setExternalSourceSelector, so a later call to either setter replaces the
        // value set here.
        this.setExternalSourceSelector(sourceSelector);
    }

    /**
     * Set a external SourceSelector, it is possible it is not set and will always return no changes.
     *
     * @param externalSourceSelector if null, it will not be used.
     */
    public void setExternalSourceSelector(@Nullable ExternalSourceSelector externalSourceSelector) {
        this.externalSourceSelector = externalSourceSelector;
    }

    @Nullable
    ExternalSourceSelector getExternalSourceSelector() {
        return externalSourceSelector;
    }

    /**
     * Set a internal SourceSelectorFactory, defaults to {@link PlayerSDK#DEFAULT_INTERNAL_SOURCE_SELECTOR_FACTORY}
     *
     * @param sourceSelectorFactory if null, it will reset to default
     */
    public void setInternalSourceSelectorFactory(@Nullable InternalSourceSelector.Factory sourceSelectorFactory) {
        // Null is accepted here because getInternalSourceSelectorFactory swaps in the SDK default
        // when it reads the field.
        internalSourceSelectorFactory = sourceSelectorFactory;
    }

    /**
     * @return a internal SourceSelectorFactory to create an instance of the source selector to combine with the current track selection.
     */
    @NonNull
    InternalSourceSelector.Factory getInternalSourceSelectorFactory() {
        // Can be null as the factory can be set, however we want everything to use a correct value
        if (internalSourceSelectorFactory == null) {
            // The default is written back to the field, so later reads return it without the null
            // check firing again.
            internalSourceSelectorFactory = PlayerSDK.DEFAULT_INTERNAL_SOURCE_SELECTOR_FACTORY;
        }
        return internalSourceSelectorFactory;
    }

    /**
     * Set the {@link ConfigurationProvider}. It is possible not to set it and thus changes are not made.
     *
     * @param configurationProvider The configuration provider to be used, can be null.
     */
    public void setConfigurationProvider(@Nullable ConfigurationProvider configurationProvider) {
        this.configurationProvider = configurationProvider;
    }

    @Nullable
    ConfigurationProvider getConfigurationProvider() {
        return configurationProvider;
    }

    boolean hasConfigurationProvider() {
        return configurationProvider != null;
    }

    /**
     * @param periodInfoProvider if you want to receive updates on the currently played period via callbacks then add a provider here
     */
    public void setPeriodInfoProvider(@Nullable PeriodInfoProvider periodInfoProvider) {
        // A non-null provider always gets a new PeriodAdListener; the previous one is removed
        // first, so a single listener stays registered.
        if (periodInfoProvider != null) {
            if (periodAdListener != null) {
                this.playerListeners.removeListener(periodAdListener);
            }
            // Ad state reaches the provider through the shared adInterfaceImpl.
            periodAdListener = new PeriodAdListener(adInterfaceImpl, periodInfoProvider) ;
            this.playerListeners.addListener(periodAdListener);
        } else {
            // Passing null removes and forgets the current listener; with none registered it does
            // nothing.
            if (periodAdListener != null) {
                this.playerListeners.removeListener(periodAdListener);
                periodAdListener = null;
            }
        }
    }

    /** Returns the adLoader for the current playback if any. */
    @Nullable
    AdLoader getAdLoader() {
        return adLoader.get();
    }

    void setAdLoader(@Nullable AdLoader adLoader) {
        // The loader is stored before adInterfaceImpl is told, so getAdLoader already returns the
        // new value while that notification runs; null is passed through as well.
        this.adLoader.set(adLoader);
        adInterfaceImpl.onLoaderSet(adLoader);
    }

    /**
     * @return the AdInterface that can be used to interact with the player.
     *
     * @see AdInterface
     */
    @NonNull
    public AdInterface getAdInterface() {
        return adInterfaceImpl;
    }

    /**
     * @return the AdClientInterface that can be used to interact with the player.
     *
     * @see AdClientInterface
     */
    @NonNull
    public AdClientInterface getAdClientInterface() {
        return adClientInterfaceImpl;
    }

    /**
     * Returns a {@link ModifierDataSourceFactory} that is based on the factory used by this player.
     *
     * @param requestType the type of the request to use for the created factory
     * @see C
     */
    @NonNull
    public DataSourceFactory getModifierDataSourceFactory(int requestType) {
        // Passes no config, so factories created through this public overload never report
        // effective URLs.
        return getModifierDataSourceFactory(requestType, null);
    }

    /**
     * Returns a {@link ModifierDataSourceFactory} that is based on the factory used by this
     * player.
     *
     * @param requestType the type of the request to use for the created factory
     * @param effectiveUrlConfig the config to be used for effective url callback. Will be ignored if null.
     * @see C
     */
    @NonNull
    DataSourceFactory getModifierDataSourceFactory(int requestType, @Nullable PlayerConfig effectiveUrlConfig) {
        RequestModifier.Listener requestModifierListener = null;
        // Only register the request modifier if we have some listeners that will use the modifications
        if (!playerListeners.getModifierListeners().isEmpty()) {
            // Method reference forwarding each request URI change straight to the listener
            // aggregate.
            requestModifierListener = playerListeners::fireOnRequestUriChanged;
        }
        EffectiveUrlListener effectiveUrlListener = null;

        // Effective URL tracking needs a config to report against, so the listener exists only
        // when one is given.
        if (effectiveUrlConfig != null) {
            effectiveUrlListener = this::onEffectiveUrlChanged;
        }

        if (effectiveUrlConfig != null) {
            // Both branches wrap the cached base factory with the same request and response
            // modifier lists and the current network configuration; only this one also carries the
            // effective URL config and callback.
            return new ModifierDataSourceFactory(getDataSourceFactory(), requestType, requestModifiers, responseModifiers, getNetworkConfiguration(), requestModifierListener, effectiveUrlConfig, effectiveUrlListener);
        } else {
            return new ModifierDataSourceFactory(getDataSourceFactory(), requestType, requestModifiers, responseModifiers, getNetworkConfiguration(), requestModifierListener);
        }
    }

    protected void onEffectiveUrlChanged(@NonNull PlayerConfig config, @NonNull Uri originalUrl, @NonNull Uri effectiveUrl) {
        // Stored before the listeners fire, so a listener that reads the controller sees the new
        // URL; when several factories report, the last call wins.
        this.effectiveUrl.set(effectiveUrl);
        playerListeners.fireOnEffectiveUrlChanged(config, originalUrl, effectiveUrl);
    }

    /**
     * This will disable reporting to analytics services.
     *
     * @param disableAnalytics set to true if you want to disable, false if you want to enable it again
     */
    public void setDisableAnalytics(boolean disableAnalytics) {
        this.disableAnalytics = disableAnalytics;
    }

    /**
     * @return true if the player is backgrounded at the moment (i.e. disabled decoder).
     */
    public boolean isBackgrounded() {
        return backgrounded;
    }

    /**
     * This can be used to put the player in its background state. In background state the player
     * will disable rendering of video and enable it again when leaving the backgrounded state.
     *
     * @param background set to true to enter the background state and false to leave it.
     */
    public void setBackgrounded(boolean background) {
        @Nullable
        ExtendedTrackSelector localTrackSelector = trackSelector.get();
        // Acts only on a real change and only with a track selector; otherwise the flag is left as
        // it was, so a later call can still enter the state once a selector exists.
        if (this.backgrounded != background && localTrackSelector != null) {
            this.backgrounded = background;
            if (background) {
                // Entering the background disables the video renderers and detaches the output
                // surface.
                setRenderersEnabled(localTrackSelector, trackRendererContainers, C.TRACK_TYPE_VIDEO, false);
                setSurface(null);

                // Listeners get a video format change carrying only the video/mp4 sample mime
                // type, stamped with the current position converted from microseconds to
                // milliseconds.
                Format format = new Format.Builder().setSampleMimeType("video/mp4").build();
                playerListeners.fireVideoFormatChanged(format, C.TRACK_TYPE_VIDEO, TimeUtils.us2ms(getPosition()), null);
            } else {
                // On leaving the background, the renderers are re-enabled at once, while the
                // duration, seek range and state refresh is posted to the player handler.
                setRenderersEnabled(localTrackSelector, trackRendererContainers, C.TRACK_TYPE_VIDEO, true);
                playerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The player is re-read inside the posted task because it may have changed
                        // or been cleared before the task runs.
                        final ExoPlayer player = PlayerController.this.player.get();
                        if (player != null) {
                            final Timeline timeline = player.getCurrentTimeline();
                            if (!timeline.isEmpty()) {
                                final Timeline.Window window = new Timeline.Window();
                                timeline.getWindow(player.getCurrentWindowIndex(), window);
                                long durationUs = window.getDurationUs();
                                // A negative duration, such as C.TIME_UNSET, means unknown, so the
                                // duration event is skipped.
                                if (durationUs >= 0) {
                                    playerListeners.fireDurationChanged(durationUs);
                                }

                                // The seek range is fired even when the duration is unknown; only
                                // the duration event is guarded above.
                                playerListeners.fireSeekRangeChanged(0, window.getDurationMs());
                            }
                        }
                        // The current state is re-announced even when there is no player or the
                        // timeline is empty.
                        playerListeners.fireStateChanged(playerState);
                    }
                });
            }
        }
    }

    @NonNull
    public Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * Returns true if the current thread is the thread of the given handler.
     * @param handler The handler to check.
     */
    private static boolean isOnHandlerThread(@NonNull Handler handler) {
        // True only when the calling thread is the one running the handler's looper.
        return handler.getLooper().getThread() == Thread.currentThread();
    }

    /**
     * Returns the start time of a live event in microseconds or -1 if not available.
     */
    public long getLiveStartTime() {
        // -1 is returned when there is no player, the timeline is empty, or neither time source
        // gives a value.
        long liveStartTime = -1;
        final ExoPlayer localPlayer = player.get();
        if (localPlayer != null) {
            final Timeline timeline = localPlayer.getCurrentTimeline();
            if (!timeline.isEmpty()) {
                Timeline.Window window = new Timeline.Window();
                timeline.getWindow(localPlayer.getCurrentWindowIndex(), window);
                // A set window start time in milliseconds wins; for example 1_000 ms becomes
                // 1_000_000 us. Without it, the DASH presentation time offset is used.
                if (window.windowStartTimeMs != C.TIME_UNSET) {
                    liveStartTime = TimeUtils.ms2us(window.windowStartTimeMs);
                } else {
                    liveStartTime = getPresentationTimeUs(localPlayer);
                }
            }
        }
        return liveStartTime;
    }

    /**
     * Returns the smallest presentationTimeOffsetUs over every representation of the current
     * period. For offsets of 5_000_000, 3_000_000 and 4_000_000 it returns 3_000_000. It returns
     * -1 for non-DASH manifests, an unknown or out-of-range period, or a period with no
     * representations.
     */
    private long getPresentationTimeUs(@NonNull ExoPlayer localPlayer) {
        long liveStartTime;// No window start time, fall back to presentation start time
        // Only DASH manifests carry this information
        final Object manifest = localPlayer.getCurrentManifest();
        if (!(manifest instanceof DashManifest)) {
            return -1;
        }
        final DashManifest manif = (DashManifest) manifest;
        liveStartTime = -1;

        // Use the smallest presentation time offset of all representations.
        final int periodIndex = getCurrentPeriodIndexInCurrentWindow(localPlayer);
        // Guards against an unset period index and against indexing past the manifest's period
        // list.
        if (periodIndex != C.INDEX_UNSET && periodIndex < manif.getPeriodCount()) {
            for (AdaptationSet adaptationSet : manif.getPeriod(periodIndex).adaptationSets) {
                for (Representation rep : adaptationSet.representations) {
                    // -1 marks "nothing seen yet": the first representation seeds the value and
                    // later ones can only lower it.
                    if (liveStartTime != -1) {
                        if (rep.presentationTimeOffsetUs < liveStartTime) {
                            liveStartTime = rep.presentationTimeOffsetUs;
                        }
                    } else {
                        liveStartTime = rep.presentationTimeOffsetUs;
                    }
                }
            }
        }
        return liveStartTime;
    }

    @Deprecated
    @Nullable
    public AudioFocusCallback getAudioFocusCallback() {
        // Deprecated accessor; returns the coordinator's legacy callback, which may be null.
        return this.audioFocusCoordinator.getLegacyCallback();
    }

    @Nullable
    public AudioFocusLossListener getAudioFocusLossListener() {
        return this.audioFocusCoordinator.getLossListener();
    }

    /**
     * For use with the catchup functionality.
     *
     * @param speedingCfg the configuration of catchup
     */
    void enableCatchup(TrickplayConfiguration speedingCfg) {
        // Only the first enable takes effect: while catch-up is active, new configs are ignored
        // until disableCatchup runs. The field is set before the trickplay update and the listener
        // event.
        if (catchupTrickplayConfiguration == null) {
            catchupTrickplayConfiguration = speedingCfg;
            updateTrickplayMode();
            playerListeners.fireCatchupStarted(speedingCfg.speed);
        }
    }

    /**
     * For use with the catchup functionality.
     */
    void disableCatchup() {
        // Clears the config before updating the trickplay mode and reporting the end; a second
        // call finds null and does nothing.
        if (catchupTrickplayConfiguration != null) {
            catchupTrickplayConfiguration = null;
            updateTrickplayMode();
            playerListeners.fireCatchupEnded();
        }
    }

    /**
     * For use with the catchup functionality.
     */
    void performSeekCatchup(long targetPosition, @NonNull CatchupConfiguration.Type type) {
        // The target arrives in milliseconds and is converted for setPosition; for example 2_500
        // ms becomes 2_500_000 us.
        setPosition(C.msToUs(targetPosition));
        playerListeners.fireCatchupSeek(type);
    }

    protected void onEventStreamDifferences(@NonNull PlayerConfig expectedConfig, @NonNull Collection<EventMessage> newEvents, @NonNull Collection<EventMessage> removedEvents, @NonNull Collection<EventMessage> modifiedEvents) {
        // Passes the new, removed and modified event sets to the listeners together with the
        // config they were computed for.
        playerListeners.fireTimelineEventsChanged(expectedConfig, newEvents, removedEvents, modifiedEvents);
    }

    @Nullable
    protected PlayerConfig getCurrentConfig() {
        // Returns null until a config has been stored for preparation or construction.
        return originalPlayerConfig.get();
    }

    /**
     * Place to hide experimental API changes outside from the normal interface. Note that this API
     * might be changed.
     */
    public final ExperimentalApi EXPERIMENTAL = new ExperimentalApi();

    /**
     * Holds the HLS interstitial listener; the private constructor means only PlayerController can
     * create one.
     */
    public final static class ExperimentalApi {

        private @Nullable HlsInterstitialListener interstitialListener;

        private ExperimentalApi() {

        }

        /**
         * Experimental method. Use this to set your interstitial listener.
         *
         * @param interstitialListener the listener.
         */
        public void setInterstitialListener(@Nullable HlsInterstitialListener interstitialListener) {
            // Null clears the listener; the value is only stored here and read back through
            // getHlsInterstitialListener.
            this.interstitialListener = interstitialListener;
        }
        @Nullable
        HlsInterstitialListener getHlsInterstitialListener() {
            // Package-private, so only code in this package reads the registered listener.
            return interstitialListener;
        }
    }
}
