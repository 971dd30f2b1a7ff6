package com.branovex.android.player;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import androidx.annotation.CallSuper;
import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.branovex.android.SdkConsts;
import com.branovex.android.adverts.AdLoader;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.exceptions.PlaylistException;
import com.branovex.logutils.Log;
import com.branovex.media3.common.C;
import com.branovex.media3.common.IllegalSeekPositionException;
import com.branovex.media3.common.MediaItem;
import com.branovex.media3.common.MediaPeriodId;
import com.branovex.media3.common.PlaybackException;
import com.branovex.media3.common.Player;
import com.branovex.media3.common.Timeline;
import com.branovex.media3.common.util.Util;
import com.branovex.media3.exoplayer.ExoPlaybackException;
import com.branovex.media3.exoplayer.ExoPlayer;
import com.branovex.media3.exoplayer.source.ConcatenatingMediaSource;
import com.branovex.media3.exoplayer.source.MaskingMediaPeriod;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.exoplayer.source.ShuffleOrder;
import com.branovex.media3.exoplayer.source.ads.AdsMediaSource;
import com.branovex.media3.exoplayer.trackselection.ExoTrackSelection;
import com.branovex.utils.TimeUtils;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Playlist controller which plays a list of PlayerConfig instances through a single player and keeps a window of
 * items around the current one loaded.
 * <p>
 * The bookkeeping of every item is held by a {@link PlaylistItemSlot}; each slot owns a
 * {@link PlaylistItemMediaSource} proxy which is inserted into and removed from the playlist together with its
 * content MediaSource.
 */
public class SingleControllerPlaylist extends PlayerController implements Playlist, PlaylistEffectiveUrlDispatcher.Callback {
    /**
     * Flags controlling when the bandwidth estimate is reset.
     */
    public static final int BANDWIDTH_RESET_MODE_NONE = 0b00;
    /**
     * Bit 0. resetBandwidthOnExplicitChange tests it, and resetBandwidthOnOpen reuses that test,
     * so this one flag also covers the opening phase before the first ready state.
     */
    public static final int BANDWIDTH_RESET_MODE_EXPLICIT_ITEM_CHANGE = 0b01;
    /**
     * Bit 1. onPeriodPreparedInternal tests it and resets the estimate only for periods of an item
     * other than the current one. OR both flags (0b11) to reset in both cases.
     */
    public static final int BANDWIDTH_RESET_MODE_AUTOMATIC_ITEM_TRANSITION = 0b10;

    /**
     * flag = true lets lint accept OR-combined values such as EXPLICIT_ITEM_CHANGE |
     * AUTOMATIC_ITEM_TRANSITION. Because the retention is SOURCE, the annotation only exists for
     * static checks.
     */
    @IntDef(flag = true, value = {
            BANDWIDTH_RESET_MODE_NONE,
            BANDWIDTH_RESET_MODE_EXPLICIT_ITEM_CHANGE,
            BANDWIDTH_RESET_MODE_AUTOMATIC_ITEM_TRANSITION
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface BandwidthResetMode {
    }

    /**
     * Callback for the playlist.
     *
     * <br>
     * It provides updates to listeners whenever a new item is chosen to be played
     *
     */
    public interface PlaylistListener {
        /**
         * Called when a current item has changed.
         *
         * @param config the PlayerConfig that was set
         */
        void onItemChange(@NonNull final PlayerConfig config);

        /**
         * Called when the playlist has ended that means that there are no more items to be played
         */
        void onPlaylistEnded();
    }

    /**
     * No-op adapter, so a subclass overrides only the callback it needs. fireItemChange and
     * firePlaylistEnded call both methods on every registered listener.
     */
    public abstract static class AbstractPlaylistListener implements PlaylistListener {
        /**
         * Empty on purpose: item changes are ignored unless overridden.
         */
        @Override
        public void onItemChange(@NonNull final PlayerConfig config) {
        }

        /**
         * Empty on purpose: the end of the playlist is ignored unless overridden.
         */
        @Override
        public void onPlaylistEnded() {
        }
    }

    /**
     * Observer for per-item load lifecycle transitions of the playlist.
     */
    public interface ItemLoadListener {
        /**
         * Called when a playlist item starts preparing its media source.
         *
         * @param config the item config
         */
        void onItemLoad(@NonNull final PlayerConfig config);

        /**
         * Called when a playlist item released its media source or was removed from the playlist.
         *
         * @param config the item config
         */
        void onItemUnload(@NonNull final PlayerConfig config);
    }

    /**
     * Items kept planned before the current one. open() caps before + after + 1 at
     * MAX_WINDOW_SIZE.
     */
    public static final int DEFAULT_PLAYLIST_WINDOW_BEFORE = 2;
    /**
     * Items kept planned after the current one. With the defaults the window is 2 + 2 + 1 = 5
     * items, which fits the default capacity of 10, so open() leaves the capacity alone.
     */
    public static final int DEFAULT_PLAYLIST_WINDOW_AFTER = 2;
    /**
     * Soft capacity. Playback demand in requestSlotPreparation may exceed it, and
     * trimLoadedItemsToCapacity releases at most one slot per call to bring the count back down.
     */
    public static final int DEFAULT_PLAYLIST_MAX_LOADED_ITEMS = 10;

    /**
     * An eviction fires onItemUnloaded as soon as the replacement source has been swapped in.
     */
    private static final int RELEASE_REASON_EVICTION = 0;
    /**
     * A refresh rebuilds the source. It latches a rebuild when a release is already in flight and
     * reports an unload only if the slot is still unprepared after the replan.
     */
    private static final int RELEASE_REASON_REFRESH = 1;

    /**
     * Holds the parent controller's saved state, which is also read back to obtain the resumed
     * config and its position.
     */
    private static final String SAVED_PLAYBACK_STATE_BUNDLE_KEY = "SAVED_PLAYBACK_STATE_BUNDLE_KEY";
    /**
     * Holds the user configs from getPlaylist(), not the internal PlaylistConfig copies.
     */
    private static final String SAVED_PLAYLIST_CONFIGS_BUNDLE_KEY = "SAVED_PLAYLIST_CONFIGS_BUNDLE_KEY";
    /**
     * Holds currentConfigIndex. The restore paths reject the bundle when this entry is missing or
     * -1.
     */
    private static final String SAVED_PLAYLIST_INDEX_BUNDLE_KEY = "SAVED_PLAYLIST_INDEX_BUNDLE_KEY";

    /**
     * Hard cap on before + after + 1. open() rescales both halves and raises maximumLoadedItems to
     * this value when the cap is exceeded.
     */
    private static final int MAX_WINDOW_SIZE = 100;

    private static final String TAG = "ConcatenatingPlayerCtl";

    /**
     * One permit: open() takes it and keeps it while a current item exists, and release() gives it
     * back. A second open() therefore blocks until the controller has been released.
     */
    private final Semaphore playlistOpenReleaseLock = new Semaphore(1);
    /**
     * Records whether this controller holds the permit, so releasePlaylistOpenReleaseLock returns
     * it at most once even when release() runs twice or runs without an open().
     */
    private final AtomicBoolean playlistOpenReleaseLockHeld = new AtomicBoolean(false);

    /**
     * Lock guarding the playlist bookkeeping (slots, media sources, preparation state and preload targets).
     */
    private final Object playlistMutex = new Object();
    /**
     * Iterated through a copy when firing, so a listener may add or remove listeners from inside
     * its callback.
     */
    private final @NonNull HashSet<PlaylistListener> playlistListeners;
    /**
     * Index i is the i-th child of mainMediaSource and, while isTimelineAlignedWithSources holds,
     * timeline window i. Every insert, remove or move must be applied to both in step.
     */
    private final @NonNull List<PlaylistItemSlot> playlistItems;
    /**
     * Bound to the player looper. Slot lifecycle callbacks, replacement completions and
     * effective-url events from other threads are posted here before they touch the bookkeeping.
     */
    private final @NonNull Handler playerHandler;
    /**
     * Maps each user config (wrapped in ConfigWrapper) to its internal copy. addItem uses it to
     * reject duplicates, and removeItem, swap and getPlayerConfig use it to translate user
     * configs.
     */
    private final @NonNull Map<ConfigWrapper, PlayerConfig> userConfigs;
    private final @NonNull PlaylistEffectiveUrlDispatcher effectiveUrlDispatcher;
    /**
     * Rebuilt by every updateLoadedItems pass. The preparation policy holds this same set, so
     * clearing and refilling it changes what the policy sees.
     */
    private final @NonNull Set<PlaylistItemSlot> preloadTargets;
    /**
     * Rebuilt alongside preloadTargets and shared with the preparation policy by reference.
     */
    private final @NonNull Set<PlaylistItemSlot> protectedTargets;
    /**
     * Holds a reference to playlistItems, not a copy, so its plans follow later inserts, removals
     * and swaps.
     */
    private final @NonNull PreloadPlanner preloadPlanner;
    private final @NonNull SlotPreparationPolicy preparationPolicy;
    /**
     * Created in createMediaSource and set back to null by reset(). Methods that edit the playlist
     * do nothing while it is null, so addItem before the player exists is ignored.
     */
    private @Nullable CompositeMediaSourceWrapper mainMediaSource;
    /**
     * Ensures that only the first source built, either the initial item in createMediaSource or
     * the first added item, gets the initial position provider. Sources rebuilt by releaseSlot
     * never get it.
     */
    private boolean initialPositionProviderAttached;
    /**
     * -1 (C.INDEX_UNSET) until the first transition is applied, except that addItem into an empty
     * playlist sets it to 0 at once.
     */
    private int currentConfigIndex;
    /**
     * Set by the restore paths and consumed, together with resumingPlayerConfig, on the next
     * timeline change, then reset to -1.
     */
    private int resumingWindowIndex = -1;
    private @Nullable PlayerConfig resumingPlayerConfig;
    /**
     * Shared with the CompositeMediaSourceWrapper. maybeUpdateCurrentMediaSource compares the old
     * and new values by identity to decide whether listeners hear about an item change.
     */
    private @NonNull AtomicReference<MediaSource> currentMediaSource;
    private @Nullable DrmConfiguration initialDrmConfiguration;
    /**
     * Changed only through setWrapAroundPlaylistEdges and cleared by reset(). stepIndex and the
     * preload planner read it.
     */
    private boolean wrapPlaylist;
    /**
     * Set when addItem or removeItem touches the player's current window index. It forces
     * applyItemTransition even when the reported index equals currentConfigIndex.
     */
    private boolean currentWindowChanged;
    /**
     * OR-combination of the BANDWIDTH_RESET_MODE flags. reset() does not touch it, so it survives
     * release and reopen.
     */
    private @BandwidthResetMode
    int bandwidthResetModeFlags;
    /**
     * Becomes true once the player first reached the ready state.
     */
    private boolean achievedReadyState;
    /**
     * The setters for these three values replan immediately under playlistMutex.
     */
    private int playlistWindowBefore = DEFAULT_PLAYLIST_WINDOW_BEFORE;
    private int playlistWindowAfter = DEFAULT_PLAYLIST_WINDOW_AFTER;
    private int maximumLoadedItems = DEFAULT_PLAYLIST_MAX_LOADED_ITEMS;
    /**
     * Explicitly requested config which could not be started yet
     */
    private PlayerConfig requestedItemPlay = null;
    /**
     * Target of an explicit seek to another item. Item changes reported for other items are suppressed until the
     * target is reached.
     */
    private @Nullable PlayerConfig explicitSeekTargetConfig;
    /**
     * Guarded by its own monitor rather than playlistMutex. Listeners are invoked while that
     * monitor is held.
     */
    private final @NonNull List<ItemLoadListener> itemLoadListeners = new ArrayList<>();
    /**
     * Set while {@link #createPlaylistItemMediaSource} invokes the ad loader hook, so that
     * {@link #createContentMediaSource} builds the raw source without rewrapping it.
     */
    private boolean creatingAdWrappedMediaSource;

    /**
     * Builds a playlist controller that delivers lifecycle callbacks on the main (or current
     * thread's) looper.
     *
     * @param context playback context used to create internal playback resources
     * @param playlistListener initial playlist listener, or null to add one later
     */
    public SingleControllerPlaylist(@NonNull Context context, @Nullable PlaylistListener playlistListener) {
        // Util.getCurrentOrMainLooper picks the calling thread's looper when it has one, otherwise
        // the main looper.
        this(context, playlistListener, Util.getCurrentOrMainLooper());
    }

    /**
     * Builds a playlist controller that delivers lifecycle callbacks on the supplied looper.
     *
     * @param context playback context used to create internal playback resources
     * @param playlistListener initial playlist listener, or null to add one later
     * @param playerLooper looper used for internal playback callbacks
     */
    public SingleControllerPlaylist(@NonNull final Context context, @Nullable final PlaylistListener playlistListener,
            @NonNull final Looper playerLooper) {
        // The parent is created before any field below, so the parent must not call overrides that
        // read these fields during its construction.
        super(context, playerLooper);
        // Other threads might fire events so we need a handler
        playerHandler = new Handler(playerLooper);
        // The collections must exist before the planner and policy below, which keep references to
        // them.
        playlistItems = new ArrayList<>();
        currentMediaSource = new AtomicReference<>();
        userConfigs = new HashMap<>();
        effectiveUrlDispatcher = new PlaylistEffectiveUrlDispatcher();
        preloadTargets = new LinkedHashSet<PlaylistItemSlot>();
        protectedTargets = new LinkedHashSet<PlaylistItemSlot>();
        // The planner and the policy share playlistItems and both target sets instead of copying
        // them, so clearing a set in updateLoadedItems is seen by the policy at once.
        preloadPlanner = new PreloadPlanner(playlistItems);
        preparationPolicy = new SlotPreparationPolicy(playlistItems, protectedTargets, preloadTargets);

        playlistListeners = new HashSet<>();
        bandwidthResetModeFlags = BANDWIDTH_RESET_MODE_NONE;
        if (playlistListener != null) {
            playlistListeners.add(playlistListener);
        }

        // Puts the controller into the unopened state (currentConfigIndex -1, empty collections).
        // mainMediaSource is still null here, so no clear() call is made.
        reset();
    }

    /**
     * Returns the internal config for the currently prepared item. This must NOT be user config as all the internal
     * logic uses internal config which is immediately resolved in the open().
     *
     * @return the internal config of the currently loaded item if it exists. null if nothing is loaded or playlist
     *     state isn't established.
     * @see #open(List)
     * @see #getPlayerConfig(PlayerConfig)
     */
    @Override
    protected @Nullable
    PlayerConfig getCurrentConfig() {
        // Returns the internal config; getCurrentItem maps it back to the user config.
        final PlaylistItemSlot slot = currentSlot();
        return slot != null ? slot.config : null;
    }

    /**
     * Returns the current effective media url.
     *
     * @return the current effective media url
     */
    @Override
    public @Nullable
    Uri getEffectiveUrl() {
        synchronized (playlistMutex) {
            // The lookup runs under the mutex because effective urls are written from the player
            // thread while this getter may run on another thread.
            return effectiveUrlDispatcher.getEffectiveUrl(getCurrentConfig());
        }
    }

    /**
     * The slot at the established playlist index - null before the first item is established.
     *
     * @return the current item slot, or null when no window is established
     */
    private @Nullable
    PlaylistItemSlot currentSlot() {
        // The range check returns null rather than throwing when the index is stale after removals
        // or is still -1.
        return currentConfigIndex >= 0 && currentConfigIndex < playlistItems.size()
                ? playlistItems.get(currentConfigIndex) : null;
    }

    /**
     * The slot of the explicitly requested item.
     *
     * @return the requested item slot, or null when no explicit request is pending or it left the playlist
     */
    private @Nullable
    PlaylistItemSlot requestedSlot() {
        // Null when there is no pending request or the requested config was removed, because
        // findSlot matches by identity only.
        return findSlot(requestedItemPlay);
    }

    /**
     * The anchor a planning pass runs around: the established item, else the requested item, else unresolved.
     *
     * @return the playlist index to plan around, or -1
     */
    private int resolvePlanAnchorIndex() {
        // Example: with currentConfigIndex -1 and a pending request for the item at index 3,
        // planning runs around 3. With neither an established item nor a request, it returns -1
        // and callers skip the replan.
        if (currentSlot() != null) {
            return currentConfigIndex;
        }
        final PlaylistItemSlot requestedSlot = requestedSlot();
        final int requestedIndex = requestedSlot != null ? playlistItems.indexOf(requestedSlot) : -1;
        return requestedIndex >= 0 ? requestedIndex : -1;
    }

    /**
     * The slot owning {@code config} - resolved by identity. null for unknown or already
     * removed configs.
     *
     * @param config the config to resolve
     * @return the owning slot, or null when no slot owns the config
     */
    private @Nullable
    PlaylistItemSlot findSlot(@Nullable final PlayerConfig config) {
        // Null never matches, so an unresolved user-to-internal translation falls through to null.
        if (config == null) {
            return null;
        }
        // A linear scan comparing references, so two equal but distinct configs stay separate
        // slots.
        for (final PlaylistItemSlot slot : playlistItems) {
            if (config == slot.config) {
                return slot;
            }
        }
        return null;
    }

    /**
     * The internal (resolved) config at a playlist index.
     *
     * @param pos the playlist index
     * @return the internal config at that index
     */
    private @NonNull
    PlayerConfig getConfig(final int pos) {
        // Throws IndexOutOfBoundsException for a bad index, so callers range-check first.
        return playlistItems.get(pos).config;
    }

    /**
     * The playlist index of the slot owning {@code config}.
     *
     * @param config the config to locate, or null
     * @return the playlist index, or -1 for null and unknown configs
     */
    private int indexOfConfig(@Nullable final PlayerConfig config) {
        // Compares by identity, like findSlot. C.INDEX_UNSET is -1, so callers may compare the
        // result with either.
        if (config == null) {
            return -1;
        }
        for (int i = 0; i < playlistItems.size(); i++) {
            if (config == playlistItems.get(i).config) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Inserts a fresh slot at a playlist index.
     *
     * @param index the playlist index to insert at
     * @param config the resolved internal config the slot owns
     * @param userConfig the user config mirrored to callbacks
     * @return the inserted slot
     */
    private @NonNull
    PlaylistItemSlot insertSlot(final int index, @NonNull final PlayerConfig config,
            @NonNull final PlayerConfig userConfig) {
        // Creates only the bookkeeping. The caller must then assign contentMediaSource, bump the
        // generation and insert the proxy into mainMediaSource at the same index to keep the two
        // lists aligned.
        final PlaylistItemSlot slot = new PlaylistItemSlot(config, userConfig);
        playlistItems.add(index, slot);
        return slot;
    }

    /**
     * The internal configs in playlist order - for exception payloads.
     *
     * @return a config snapshot in playlist order
     */
    private @NonNull
    List<PlayerConfig> copyInternalConfigs() {
        // Copied so the exception payload stays fixed if the playlist changes afterwards.
        final List<PlayerConfig> configs = new ArrayList<>(playlistItems.size());
        for (final PlaylistItemSlot slot : playlistItems) {
            configs.add(slot.config);
        }
        return configs;
    }

    /**
     * The content source owned by {@code config}'s slot.
     *
     * @param config the internal config to resolve
     * @return the content source, or null when the config left the playlist
     */
    private @Nullable
    MediaSource getContentMediaSource(@Nullable final PlayerConfig config) {
        // Returns the raw content source, not the proxy. Callers use it to test for AdsMediaSource
        // or ErrorMediaSource.
        final PlaylistItemSlot slot = findSlot(config);
        return slot != null ? slot.contentMediaSource : null;
    }

    /**
     * One callback instance is shared by every proxy. Each notification carries the proxy's
     * generation so the handlers can ignore proxies that have since been replaced.
     */
    private final @NonNull
    PlaylistItemMediaSource.Callback slotLifecycleCallback = new PlaylistItemMediaSource.Callback() {
        // Delivered from the proxy, then posted to the player thread by the handler.
        @Override
        public void onPreparationStarted(@NonNull final PlaylistItemSlot slot, final int generation) {
            onSlotPreparationStarted(slot, generation);
        }

        // The handler ignores it if the slot is already releasing.
        @Override
        public void onPrepared(@NonNull final PlaylistItemSlot slot, final int generation) {
            onSlotPrepared(slot, generation);
        }

        // Resumes a release that was parked while the slot still had periods.
        @Override
        public void onPeriodsDrained(@NonNull final PlaylistItemSlot slot, final int generation) {
            onSlotPeriodsReleased(slot, generation);
        }

        // Handled synchronously under the mutex rather than posted.
        @Override
        public void onExhaustedManifestLoadError(@NonNull final PlaylistItemSlot slot,
                final int generation, @NonNull final IOException error) {
            onSlotExhaustedManifestLoadError(slot, generation, error);
        }
    };

    /**
     * A slot started preparing its source: marks it as preparing on the player thread.
     */
    private void onSlotPreparationStarted(@NonNull final PlaylistItemSlot slot, final int generation) {
        // Posting serialises the state change with the other player-thread work. The mutex is
        // still taken because public methods may run on other threads.
        playerHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (playlistMutex) {
                    // A release bumps slot.generation, so notifications from a retired proxy fail
                    // this check. Removal fails the contains check.
                    if (slot.generation != generation || !playlistItems.contains(slot)) {
                        // Callbacks of a superseded generation must not advance the current lifecycle.
                        return;
                    }
                    // A no-op if requestSlotPreparation already marked the slot before asking the
                    // wrapper to prepare it.
                    markSlotPreparing(slot, true);
                }
            }
        });
    }

    /**
     * A slot reported source preparation complete: transitions it to PREPARED and re-evaluates
     * the window change when the slot is the requested item.
     */
    private void onSlotPrepared(@NonNull final PlaylistItemSlot slot, final int generation) {
        // Posted to the same handler as the preparation-started notification, so the two are
        // processed in the order the proxy sent them.
        playerHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (playlistMutex) {
                    if (slot.generation != generation || !playlistItems.contains(slot)
                            || slot.preparationState == PlaylistItemSlot.PreparationState.RELEASING) {
                        return;
                    }
                    // Goes through markSlotPreparing first, so the load notification and
                    // access-time update happen even if the started signal was missed.
                    markSlotPrepared(slot);

                    // advancePendingSelection only acts on a requested slot once it is PREPARED,
                    // so this is the point where a parked selection can move forward.
                    if (requestedItemPlay == slot.config) {
                        // Re-entering the monitor already held here is allowed because Java
                        // monitors are reentrant.
                        maybeReportWindowChange();
                    }
                }
            }
        });
    }

    /**
     * Every MediaPeriod of the slot has been released: a slot waiting to release can now rebuild its source.
     *
     * @param slot the slot whose periods drained
     * @param generation the generation the drain notification belongs to
     */
    @VisibleForTesting
    void onSlotPeriodsReleased(@NonNull final PlaylistItemSlot slot, final int generation) {
        // Posted so the decision runs on the player thread under the mutex, with the same
        // generation and membership checks as the other callbacks.
        playerHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (playlistMutex) {
                    // The period count is checked again because new periods may have been created
                    // between the drain signal and this runnable.
                    if (slot.generation == generation && playlistItems.contains(slot)
                            && slot.activePeriodCount() == 0) {
                        // The policy decides from the current and requested slots whether the
                        // parked release still has to happen. A parked rebuild is completed as a
                        // refresh, and anything else as an eviction.
                        if (slot.isAwaitingPeriodDrain() && preparationPolicy.mustCompletePendingRelease(slot,
                                currentSlot(), requestedSlot())) {
                            // The parked release completes now that its periods are gone.
                            releaseSlot(slot, slot.isRebuildRequested()
                                    ? RELEASE_REASON_REFRESH : RELEASE_REASON_EVICTION);
                        } else {
                            // The release is no longer wanted, for example because the slot became
                            // current again, so the parked state is dropped.
                            slot.cancelPeriodDrainWait();
                            // The capacity trim deferred by the pending release resumes now.
                            trimLoadedItemsToCapacity();
                        }
                    }
                }
            }
        });
    }

    /**
     * A slot exhausted the load retries for its manifest. A prepared slot only reports a
     * warning; a slot which is still preparing fails.
     *
     * @param slot the slot whose manifest load failed
     * @param generation the generation the failure belongs to
     * @param error the load error that exhausted the retries
     */
    private void onSlotExhaustedManifestLoadError(@NonNull final PlaylistItemSlot slot,
            final int generation, @NonNull final IOException error) {
        // Runs on the proxy's calling thread under the mutex, so the slot may be marked FAILED
        // before any posted runnable sees it.
        synchronized (playlistMutex) {
            if (slot.generation != generation || !playlistItems.contains(slot)) {
                // A refresh or eviction rebuilt the slot before the proxy reported.
                return;
            }
            // The index is taken now and placed in the exception; it describes the playlist at the
            // moment of failure.
            final int failedIndex = playlistItems.indexOf(slot);
            // Only a PREPARED slot is spared; an UNPREPARED or PREPARING slot moves to FAILED.
            if (slot.preparationState == PlaylistItemSlot.PreparationState.PREPARED) {
                // The loaded source stays playable; report the failure as a warning only.
                reportPrefetchWarning(slot.config, failedIndex, error);
                return;
            }
            // With FAILED set, requestSlotPreparation rejects the slot. handleItemLoadError then
            // stores the cause and reports a fatal error if the slot was the pending request, or a
            // warning otherwise.
            slot.transitionTo(PlaylistItemSlot.PreparationState.FAILED);
            handleItemLoadError(slot, failedIndex, error);
        }
    }

    /**
     * Only an UNPREPARED slot moves forward, which makes repeated calls harmless.
     */
    private void markSlotPreparing(@NonNull final PlaylistItemSlot slot, final boolean registerView) {
        if (slot.preparationState != PlaylistItemSlot.PreparationState.UNPREPARED) {
            return;
        }
        slot.transitionTo(PlaylistItemSlot.PreparationState.PREPARING);
        slot.updateAccessTime();
        // True only for the very first item before anything is established: no current index, this
        // slot is the pending request and no current source has been set.
        final boolean initialPlayerBinding = currentConfigIndex == -1
                && requestedItemPlay == slot.config && currentMediaSource.get() == null;
        if (registerView && !initialPlayerBinding) {
            // Not done for the initial binding. The value 3 is the same one
            // getControllerRegisterViewType returns.
            ViewLoader.register(this, slot.config, 3);
        }
        // loadNotified makes onItemLoad fire once per load cycle. releaseSlot and removeItem clear
        // it after they fire onItemUnloaded.
        if (!slot.loadNotified) {
            onItemLoaded(slot.config);
            slot.loadNotified = true;
        }
    }

    /**
     * PREPARED is always entered through the PREPARING bookkeeping.
     */
    private void markSlotPrepared(@NonNull final PlaylistItemSlot slot) {
        markSlotPreparing(slot, true);
        slot.transitionTo(PlaylistItemSlot.PreparationState.PREPARED);
    }

    /**
     * Requests the preparation of an unprepared slot, evicting through the shared policy first
     * when at capacity. A RELEASING slot only latches playback demand
     * ({@link PlaylistItemSlot#latchPlaybackWaiting()}) and starts once its release completed.
     *
     * @param slot the slot to request
     * @param playbackRequired whether playback demand may exceed the capacity
     * @return true when the slot is prepared now or will be once its pending release completes
     */
    @VisibleForTesting
    boolean requestSlotPreparation(@NonNull final PlaylistItemSlot slot, final boolean playbackRequired) {
        // The checks run in order: stored load failure, FAILED, RELEASING, already loaded,
        // capacity, membership, error source. Only the last step starts real preparation.
        if (slot.hasLoadFailure()) {
            return false;
        }
        if (slot.preparationState == PlaylistItemSlot.PreparationState.FAILED) {
            return false;
        }
        // A RELEASING slot cannot be prepared now. A playback request latches demand, so the
        // release completion prepares it with playback priority. A prefetch is simply declined.
        if (slot.preparationState == PlaylistItemSlot.PreparationState.RELEASING) {
            if (!playbackRequired) {
                return false;
            }
            slot.latchPlaybackWaiting();
            return true;
        }
        // A PREPARING or PREPARED slot only refreshes its access time, which keeps it away from
        // eviction.
        if (slot.preparationState != PlaylistItemSlot.PreparationState.UNPREPARED) {
            slot.updateAccessTime();
            return true;
        }
        // Example with capacity 10 and 10 slots loaded. A prefetch evicts one candidate and
        // returns false, so the freed room is used on a later pass. A playback request evicts if
        // it can and then goes ahead, even past the capacity.
        if (preparationPolicy.loadedSlotCount() >= getMaximumLoadedItems()) {
            // While a release is scheduled the count is about to fall, so no second eviction
            // starts.
            if (preparationPolicy.hasScheduledRelease()) {
                // A release is in flight; only playback demand may exceed capacity.
                if (!playbackRequired) {
                    return false;
                }
            } else {
                // The last flag is true for prefetch requests; trimLoadedItemsToCapacity passes
                // the same value on its first try.
                final PlaylistItemSlot evicted = preparationPolicy.findEvictionCandidate(
                        slot, currentSlot(), requestedSlot(), !playbackRequired);
                if (evicted != null) {
                    releaseSlot(evicted);
                    if (!playbackRequired) {
                        // Prefetch requests never exceed the capacity.
                        return false;
                    }
                } else if (!playbackRequired) {
                    return false;
                }
            }
        }
        // -1 means the slot was removed, and a null wrapper means the controller was reset; in
        // both cases there is nothing to prepare.
        final int index = playlistItems.indexOf(slot);
        if (index == -1 || mainMediaSource == null) {
            return false;
        }
        // An error source would only fail inside the player, so the stored error is reported
        // directly instead.
        if (slot.contentMediaSource instanceof ErrorMediaSource) {
            failKnownErrorSource(slot, index, (ErrorMediaSource) slot.contentMediaSource);
            return false;
        }
        // The slot is marked before the wrapper is asked, so the proxy's own preparation-started
        // signal later finds PREPARING and changes nothing.
        markSlotPreparing(slot, true);
        mainMediaSource.prepareMediaSource(index);
        return true;
    }

    /**
     * Reports known creation failures asynchronously on the player thread.
     *
     * @param slot the slot backed by an ErrorMediaSource
     * @param index the slot index when the failure was scheduled
     * @param errorMediaSource the factory result to report
     */
    private void failKnownErrorSource(@NonNull final PlaylistItemSlot slot, final int index,
            @NonNull final ErrorMediaSource errorMediaSource) {
        // FAILED is set synchronously so that repeated requests in the same pass return false
        // straight away. Only the report is posted.
        slot.transitionTo(PlaylistItemSlot.PreparationState.FAILED);
        // The generation is captured so that a refresh or eviction that rebuilds the slot before
        // the post runs cancels this report.
        final int generation = slot.generation;
        final IOException error = errorMediaSource.getError();
        playerHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (playlistMutex) {
                    // The state is checked too, because a later release leaves FAILED even if the
                    // runnable still runs.
                    if (slot.generation != generation || !playlistItems.contains(slot)
                            || slot.preparationState != PlaylistItemSlot.PreparationState.FAILED) {
                        return;
                    }
                    handleItemLoadError(slot, index, error);
                }
            }
        });
    }

    /**
     * Enforces the capacity bound. While a release is in flight the trim is deferred.
     */
    private void trimLoadedItemsToCapacity() {
        // Does nothing while within capacity or while a release is scheduled. Later replans and
        // period-drain callbacks call it again.
        if (preparationPolicy.loadedSlotCount() <= getMaximumLoadedItems()
                || preparationPolicy.hasScheduledRelease()) {
            return;
        }
        // First looks for a candidate with the same restriction a prefetch uses, then without it,
        // and releases at most one slot per call.
        PlaylistItemSlot candidate = preparationPolicy.findEvictionCandidate(null,
                currentSlot(), requestedSlot(), true);
        if (candidate == null) {
            // Only exempt slots remain; exceeding capacity must never wedge the trim.
            candidate = preparationPolicy.findEvictionCandidate(null,
                    currentSlot(), requestedSlot(), false);
        }
        if (candidate != null) {
            releaseSlot(candidate);
        }
    }

    /**
     * Releases a loaded slot by replacing its content source with a fresh one. Slots with active
     * MediaPeriods are released once their periods drained.
     *
     * @param slot the slot to release
     */
    @VisibleForTesting
    void releaseSlot(@NonNull final PlaylistItemSlot slot) {
        // Test hook; from outside a release is always treated as an eviction.
        releaseSlot(slot, RELEASE_REASON_EVICTION);
    }

    private void releaseSlot(@NonNull final PlaylistItemSlot slot, final int reason) {
        // A slot already RELEASING only records a refresh as a requested rebuild, which the
        // completion below runs once the current release has finished.
        if (slot.preparationState == PlaylistItemSlot.PreparationState.RELEASING) {
            if (reason == RELEASE_REASON_REFRESH) {
                // A fresh source follows once the in-flight release completes.
                slot.requestRebuild();
            }
            return;
        }
        // An UNPREPARED slot has nothing to evict, but a refresh or a recorded rebuild still
        // replaces its source.
        if (slot.preparationState == PlaylistItemSlot.PreparationState.UNPREPARED
                && reason != RELEASE_REASON_REFRESH && !slot.isRebuildRequested()) {
            return;
        }
        // Replacing a source while periods are still active would pull the source out from under
        // them, so the release is parked until onSlotPeriodsReleased reports zero periods.
        if (slot.activePeriodCount() > 0) {
            // Wait until all periods of the slot are released.
            slot.awaitPeriodDrain();
            if (reason == RELEASE_REASON_REFRESH) {
                slot.requestRebuild();
            }
            return;
        }
        // A removed slot or a reset controller cannot take a replacement, so the parked flags are
        // dropped.
        final int index = playlistItems.indexOf(slot);
        if (index == -1 || mainMediaSource == null) {
            slot.clearPendingRelease();
            return;
        }
        // loadNotified and the playback-waiting latch are read before clearPendingRelease clears
        // them, because the completion runnable needs them.
        final boolean notifyOldGenerationUnloaded = slot.loadNotified;
        final boolean playbackWaiting = slot.isPlaybackWaitingAfterRelease();
        slot.clearPendingRelease();
        slot.transitionTo(PlaylistItemSlot.PreparationState.RELEASING);
        if (playbackWaiting) {
            slot.latchPlaybackWaiting();
        }
        // Rebuilt sources are created without the initial position provider. If no plugin can
        // build one, an error source is used so the slot still has a child in the wrapper.
        MediaSource replacement = createPlaylistMediaSource(slot.config, false, null);
        if (replacement == null) {
            replacement = createErrorMediaSource(slot.config);
        }
        final MediaSource retiredMediaSource = slot.contentMediaSource;
        slot.contentMediaSource = replacement;
        // The ad loader is told about the retired content source before the new proxy replaces it.
        notifyContentMediaSourceReleased(slot.config, retiredMediaSource);
        // A fresh proxy models exactly the fresh factory source: the predecessor's
        // per-generation flags must not leak into the new one.
        slot.generation++;
        // After the increment, every callback from the old proxy or from an earlier replacement
        // fails the generation check.
        final int generation = slot.generation;
        slot.mediaSource = new PlaylistItemMediaSource(slot, replacement, generation,
                playerHandler, slotLifecycleCallback);
        // Side effects (stored effective urls, item-unload notifications) are applied once the
        // replacement completed.
        mainMediaSource.replaceMediaSource(index, slot.mediaSource, playerHandler, new Runnable() {
            // Runs on the player handler once the wrapper has swapped the child.
            @Override
            public void run() {
                synchronized (playlistMutex) {
                    if (slot.generation != generation
                            || !playlistItems.contains(slot)) {
                        // A later replacement superseded this one and owns the result.
                        return;
                    }
                    // The slot counts as loaded until this point. The stored effective url is
                    // dropped with the old source.
                    slot.transitionTo(PlaylistItemSlot.PreparationState.UNPREPARED);
                    effectiveUrlDispatcher.removeEffectiveUrl(slot.config);
                    // An eviction reports the unload now. For a refresh the report waits until the
                    // replan below shows the slot really stays unloaded.
                    if (notifyOldGenerationUnloaded && reason != RELEASE_REASON_REFRESH) {
                        onItemUnloaded(slot.config);
                        slot.loadNotified = false;
                        // Listeners may have modified the playlist; revalidate the slot.
                        if (!playlistItems.contains(slot)) {
                            return;
                        }
                    }

                    // A refresh requested while this release was in flight starts another
                    // replacement cycle here, and the rest of this completion is skipped.
                    if (slot.isRebuildRequested()) {
                        releaseSlot(slot, RELEASE_REASON_REFRESH);
                        return;
                    }
                    final boolean playbackWaitingAfterRelease = slot.isPlaybackWaitingAfterRelease();
                    slot.clearPendingRelease();
                    // Replans around the current item, or the requested item when none is
                    // established, so the freed slot can be taken up again if it is still in the
                    // window.
                    final int anchor = resolvePlanAnchorIndex();
                    if (anchor != -1) {
                        updateLoadedItems(anchor);
                    }
                    // A playback request made while the release was in flight required this slot.
                    if (playbackWaitingAfterRelease && !slot.hasLoadFailure()
                            && playlistItems.contains(slot)
                            && requestSlotPreparation(slot, true)) {
                        trimLoadedItemsToCapacity();
                    }
                    // A refreshed slot that was prepared again by the replan keeps loadNotified
                    // set, so listeners see neither an unload nor a second load. Only a slot left
                    // UNPREPARED reports the unload.
                    if (reason == RELEASE_REASON_REFRESH && slot.loadNotified
                            && playlistItems.contains(slot)
                            && slot.preparationState == PlaylistItemSlot.PreparationState.UNPREPARED) {
                        onItemUnloaded(slot.config);
                        slot.loadNotified = false;
                    }
                }
            }
        });
    }

    private @NonNull
    ErrorMediaSource createErrorMediaSource(@NonNull final PlayerConfig playerConfig) {
        return new ErrorMediaSource(playerConfig,
                new BranovexPlayerException(2, 43,
                        "Unable to create media source", new IllegalStateException(
                        "No playable media source could be created"), null));
    }

    /**
     * This method checks on position underflow and overflow and decides if we should move to the previous/next item.
     *
     * @param playbackState the current video player state
     */
    private void maybeTransitionItem(final int playbackState) {
        // Called on every player state change, after maybeReportWindowChange, so the position
        // belongs to the item just reconciled.
        final long position = getPosition();

        // Reverse trick play that has hit position 0 moves to the previous item. Long.MIN_VALUE
        // makes playItemInternal start at that item's end.
        if (getSpeed() < 0 && position <= 0) {
            // Continue reverse playback from the end of the previous item
            previousItem(Long.MIN_VALUE);
        } else if (getSpeed() > 1.0f && getTrickplayConfiguration().speedupMode == TrickplayConfiguration.SpeedupMode.SEEK) {
            // In seek-based fast forward, reaching the duration moves to the next item. The
            // position reset only happens when a next item exists.
            if (position >= getDuration()) {
                final PlayerConfig nextItem = nextItem();
                if (nextItem != null) {
                    setPosition(0);
                }
            }
        }

        // 4 is the ended state, as the ended checks elsewhere in this class show.
        if (playbackState == Player.STATE_ENDED) {
            // An empty playlist ends at once.
            if (playlistItems.isEmpty()) {
                firePlaylistEnded();
            } else {
                // The player must be ended with its position at or past a known, positive
                // duration.
                if (isPlayerFinished()) {
                    // getNextItemIndex follows the wrap mode. Example with 5 items and current
                    // index 4: without wrapping it returns -1 and the playlist ends; with wrapping
                    // it returns 0 and playback continues there.
                    int nextItem = getNextItemIndex();
                    boolean playlistEnded = nextItem == -1;
                    if (playlistEnded) {
                        firePlaylistEnded();
                    } else if (nextItem < playlistItems.size()) {
                        playItemInternal(nextItem, C.TIME_UNSET);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the player's current window with currentConfigIndex and with any pending
     * selection, returning early whenever the timeline cannot be trusted yet.
     */
    private void maybeReportWindowChange() {
        synchronized (playlistMutex) {
            final ExoPlayer player = getPlayer();
            // While the timeline does not match the slots one to one, window indexes cannot be
            // mapped to configs, so the report waits for a later event.
            if (player == null || !isTimelineAlignedWithSources()) {
                return;
            }

            final Timeline timeline = player.getCurrentTimeline();
            if (mainMediaSource == null || mainMediaSource.getSize() == 0) {
                return;
            }
            if (timeline.isEmpty()) {
                return;
            }

            final int windowIndex = player.getCurrentWindowIndex();
            final Timeline.Window window = new Timeline.Window();
            timeline.getWindow(windowIndex, window);

            // Placeholder windows and windows without a config tag give null, so nothing is
            // reported until the real timeline arrives.
            final PlayerConfig config = getConfigForWindow(window);
            if (config == null) {
                return;
            }

            final int configIndex = indexOfConfig(config);
            if (configIndex == -1) {
                // The reported config is not part of the playlist.
                return;
            }

            // A false result means a seek toward the pending item was issued or is still awaited,
            // and the later event that follows it will apply the transition.
            if (!advancePendingSelection(player, timeline, windowIndex, config)) {
                return;
            }

            // While the player is ended, the reported window can be stale compared with the
            // explicit seek just issued.
            if (player.getPlaybackState() == Player.STATE_ENDED && explicitSeekTargetConfig != null) {
                // Wait until the explicit seek has been reflected by the player before applying the transition.
                Log.d(TAG, "maybeReportWindowChange: deferring explicit item transition while player is ended"
                        + ", currentConfigIndex=" + currentConfigIndex
                        + ", targetConfig=" + explicitSeekTargetConfig
                        + ", reportedConfig=" + config);
                return;
            }

            // Item changes are not reported while an explicit seek to another item is pending
            final boolean mismatchedUnreadyItem = explicitSeekTargetConfig != null
                    && explicitSeekTargetConfig != config;
            if (explicitSeekTargetConfig == config) {
                // The explicit seek target has been reached
                explicitSeekTargetConfig = null;
            }

            // currentWindowChanged forces a transition after an add or remove at the current
            // window even when the index still matches.
            if (configIndex != currentConfigIndex || currentWindowChanged) {
                applyItemTransition(windowIndex, configIndex, config, mismatchedUnreadyItem);
            }
        }
    }

    /**
     * Returns true when the caller may apply the reported window. When the requested slot is not
     * PREPARED yet, the report is let through so the player's own transitions are not blocked.
     */
    private boolean advancePendingSelection(@NonNull final ExoPlayer player, @NonNull final Timeline timeline,
            final int windowIndex, @NonNull final PlayerConfig config) {
        final PlaylistItemSlot requestedSlot = requestedSlot();
        if (requestedSlot == null || requestedSlot.preparationState != PlaylistItemSlot.PreparationState.PREPARED) {
            return true;
        }

        // The player is already on the requested item, so the request has been fulfilled.
        if (requestedItemPlay == config) {
            // If the player has ended, it will not restart the item on its own.
            // In this case re-seek to the current window to restart the item from its beginning.
            if (player.getPlaybackState() == Player.STATE_ENDED) {
                Log.d(TAG, "maybeReportWindowChange: requested item matches current window while ended"
                        + ", restarting item"
                        + ", currentConfigIndex=" + currentConfigIndex
                        + ", playerConfig=" + config
                        + ", controllerState=" + getPlayerState()
                        + ", exoPlaybackState=" + player.getPlaybackState()
                        + ", playWhenReady=" + player.getPlayWhenReady());
                // Seeking to the same window with C.TIME_UNSET restarts the item at its default
                // position. The resulting event reports it again, this time past this branch.
                player.seekTo(windowIndex, C.TIME_UNSET);
                return false;
            }

            requestedItemPlay = null;
            return true;
        }

        // The request points elsewhere: its window must be found and seeked to before any report
        // is applied.
        final WindowSelection target = findWindowFor(requestedItemPlay, timeline);
        if (!target.found()) {
            return true;
        }

        // A placeholder window cannot be seeked to, so the request stays parked until the timeline
        // provides a real window.
        if (target.selectable) {
            // Marks the seek target so that item changes reported on the way there are not
            // forwarded to listeners.
            explicitSeekTargetConfig = requestedItemPlay;
            player.seekTo(target.windowIndex, C.TIME_UNSET);
        }
        // the playlist controller will pick up the window change when it occurs.
        return false;
    }

    /**
     * Result of mapping a {@link PlayerConfig} to its playlist window.
     */
    private static final class WindowSelection {
        /**
         * C.INDEX_UNSET when no window carries the config.
         */
        final int windowIndex;

        /**
         * Whether the window may be seeked to: it is not a placeholder, or the config has content type 3.
         */
        final boolean selectable;

        /**
         * Used by playItemInternal to turn the Long.MIN_VALUE end-position request into
         * milliseconds.
         */
        final long durationUs;
        /**
         * Subtracted from requested positions so that they count from the start of the item's
         * content.
         */
        final long positionInFirstPeriodUs;

        WindowSelection(final int windowIndex, final boolean selectable, final long durationUs,
                final long positionInFirstPeriodUs) {
            this.windowIndex = windowIndex;
            this.selectable = selectable;
            this.durationUs = durationUs;
            this.positionInFirstPeriodUs = positionInFirstPeriodUs;
        }

        /**
         * found() depends only on the index; an unfound selection is also never selectable.
         */
        boolean found() {
            return windowIndex != C.INDEX_UNSET;
        }
    }

    /**
     * Finds the first timeline window carrying {@code config}'s MediaItem. Callers decide whether
     * the window may select the item ({@link WindowSelection#selectable}).
     *
     * @param config the config to locate
     * @param timeline the current player timeline
     * @return the matching window selection, or an unfound selection when absent
     */
    private static @NonNull
    WindowSelection findWindowFor(@NonNull final PlayerConfig config, @NonNull final Timeline timeline) {
        // A single Window object is reused across the loop instead of one per window.
        final Timeline.Window window = new Timeline.Window();
        for (int i = 0; i < timeline.getWindowCount(); i++) {
            timeline.getWindow(i, window);
            // The config is matched by identity against the media item's tag, which holds the
            // internal config, and the first match wins.
            if (window.mediaItem.localConfiguration != null && config == window.mediaItem.localConfiguration.tag) {
                // Content type 3 is selectable even while its window is a placeholder.
                final boolean selectable = config.contentType == 3 || !window.isPlaceholder;
                return new WindowSelection(i, selectable, window.durationUs, window.positionInFirstPeriodUs);
            }
        }
        // TIME_UNSET duration and 0 offset are neutral values; callers test found() or selectable
        // before using them.
        return new WindowSelection(C.INDEX_UNSET, false, C.TIME_UNSET, 0);
    }

    /**
     * Applies the transition to the item now reported by the player.
     *
     * @param windowIndex the current player window index
     * @param configIndex the playlist index of the reported item
     * @param config the reported config
     * @param suppressItemChange whether the item change must not be reported to listeners
     */
    private void applyItemTransition(final int windowIndex, final int configIndex, @NonNull final PlayerConfig config,
            boolean suppressItemChange) {
        // Cleared first, so that the replan and listener callbacks below cannot cause the forced
        // transition to happen twice.
        currentWindowChanged = false;

        // Must run while currentConfigIndex still points at the outgoing item, because
        // leaveCurrentItem reads currentSlot().
        final PlaylistItemSlot previousSlotToRelease = leaveCurrentItem(config);

        // Must also run before the index is updated, because an index of -1 is what marks the
        // first transition, and that one is always reported.
        final boolean mediaSourceUpdated = maybeUpdateCurrentMediaSource(windowIndex);
        currentConfigIndex = configIndex;
        // The outgoing slot, when its preload mode asks for it, is released only after the index
        // has moved to the new item.
        if (previousSlotToRelease != null) {
            releaseSlot(previousSlotToRelease);
        }
        final PlaylistItemSlot configSlot = findSlot(config);
        if (configSlot != null) {
            configSlot.updateAccessTime();
        }

        // Listeners hear about the change only when the current source object has changed and no
        // explicit seek to another item is pending. The effective url below is dispatched in every
        // case.
        if (mediaSourceUpdated && !suppressItemChange) {
            // Refresh the ads of this item if needed
            maybeRefreshAdItem(config);
            fireItemChange(config);
        }

        fireEffectiveUrl(config);

        // Replans the window around the new current index, which may prepare neighbours and evict
        // others.
        updateLoadedItems(currentConfigIndex);
    }

    @Override
    protected void onEffectiveUrlChanged(final @NonNull PlayerConfig config, final @NonNull Uri initialUrl,
            final @NonNull Uri effectiveUrl) {
        // Called on whatever thread loaded the media; it hops to the player thread so the
        // dispatcher is only touched there.
        if (playerHandler.getLooper().getThread() != Thread.currentThread()) {
            playerHandler.post(() -> onEffectiveUrlChanged(config, initialUrl, effectiveUrl));
            return;
        }
        synchronized (playlistMutex) {
            // Urls reported by a removed item, or by a source that has already been replaced and
            // removed, are dropped here.
            if (findSlot(config) == null) {
                // The item is no longer part of the playlist.
                return;
            }
            // The dispatcher compares the config with the current one and calls back
            // notifyEffectiveUrl on this object when listeners need to be told.
            effectiveUrlDispatcher.onEffectiveUrlChanged(config, getCurrentConfig(), initialUrl, effectiveUrl, this);
        }
    }

    private void fireEffectiveUrl(final @NonNull PlayerConfig newConfig) {
        effectiveUrlDispatcher.fireEffectiveUrl(newConfig, this);
    }

    /**
     * Notifies the player listeners that the effective url of a config has changed.
     *
     * @param config       the current config
     * @param initialUrl   the initial url
     * @param effectiveUrl the effective url
     */
    @Override
    public void notifyEffectiveUrl(final @NonNull PlayerConfig config, final @NonNull Uri initialUrl, final @NonNull Uri effectiveUrl) {
        // Listeners receive the user config passed to open(), or the internal config when no slot
        // owns it.
        super.onEffectiveUrlChanged(getConfigForUserOrInternal(config), initialUrl, effectiveUrl);
    }

    /**
     * Resolves an internal playlist config to the user config passed via open(), falling back to the given config.
     */
    private @NonNull
    PlayerConfig getConfigForUserOrInternal(final @NonNull PlayerConfig config) {
        // Falls back to the argument when no slot owns it, so listener callbacks never get null.
        PlayerConfig userConfig = getConfigForUser(config);
        return userConfig != null ? userConfig : config;
    }

    /**
     * Handles the outgoing item: selects it for release or refreshes its access time depending on its
     * preload mode, and marks its ads as completed.
     *
     * @param newConfig the config which becomes current
     * @return the previous item's slot which must be released, or null
     */
    private @Nullable
    PlaylistItemSlot leaveCurrentItem(@NonNull final PlayerConfig newConfig) {
        // Does nothing before the first item is established.
        final PlaylistItemSlot oldSlot = currentSlot();
        if (oldSlot == null) {
            return null;
        }
        final PlayerConfig oldItem = oldSlot.config;
        PlaylistItemSlot releasedSlot = null;
        // The outgoing slot's preload mode decides what happens. Mode 2 releases it and mode 1
        // refreshes its access time so it survives eviction longer; other modes leave it alone.
        // Re-entering the same item does neither.
        if (oldItem != newConfig) {
            if (oldItem.playlistPreloadMode == 2) {
                releasedSlot = oldSlot;
            } else if (oldItem.playlistPreloadMode == 1) {
                oldSlot.updateAccessTime();
            }
        }

        // Mark ads completed so that they are requested again when the item is replayed.
        if (oldItem.adRequest != null || oldItem.adSchedule != null) {
            oldSlot.adPlaybackCompleted = true;
            oldSlot.adSourceRefreshed = false;
            maybeRefreshAdItem(oldItem);
        }
        return releasedSlot;
    }

    private void fireItemChange(@NonNull final PlayerConfig playerConfig) {
        // The copy lets listeners remove themselves while being notified. Each listener receives
        // the user config.
        final HashSet<PlaylistListener> playlistListenersCopy = new HashSet<>(playlistListeners);
        for (PlaylistListener playlistListener : playlistListenersCopy) {
            playlistListener.onItemChange(getConfigForUser(playerConfig));
        }
    }

    /**
     * Refreshes the media source of an item with ads whose ads were played, so the ads are
     * requested again when it is replayed. The currently playing item and non-{@link AdsMediaSource}
     * sources are skipped.
     *
     * @param playerConfig the config of the item to be refreshed
     */
    private void maybeRefreshAdItem(@NonNull final PlayerConfig playerConfig) {
        // Only items with an ad request or an ad schedule are ever refreshed.
        if ((playerConfig.adRequest == null && playerConfig.adSchedule == null)) {
            return;
        }

        // Decided from the player's current window, not from currentConfigIndex, which may lag
        // behind during a transition.
        if (isCurrentPlaylistItem(playerConfig)) {
            // The currently playing ads source must not be refreshed in the middle of playback.
            Log.d(TAG, "Skipping ad refresh for currently playing item: " + playerConfig.contentUrl);
            return;
        }

        final PlaylistItemSlot slot = findSlot(playerConfig);
        // adPlaybackCompleted and adSourceRefreshed together allow one refresh per ad playback,
        // which blocks repeated rebuilds of the same item.
        if (slot == null || !slot.adPlaybackCompleted || slot.adSourceRefreshed) {
            return;
        }

        // Only ad-wrapped sources carry ad state worth rebuilding; other ad integrations are left
        // unchanged.
        if (!(slot.contentMediaSource instanceof AdsMediaSource)) {
            Log.d(TAG, "Skipping ad refresh (non-IMA media source) for item: " + playerConfig.contentUrl);
            return;
        }

        // Set before refreshItem, so a callback that comes back here during the refresh cannot
        // start a second one.
        slot.adSourceRefreshed = true;

        Log.d(TAG, "Refreshing ad media source for replayed item: " + playerConfig.contentUrl);
        refreshItem(playerConfig);
    }

    private boolean isCurrentPlaylistItem(@NonNull final PlayerConfig playerConfig) {
        final ExoPlayer player = getPlayer();
        // With no player or an empty timeline nothing is playing, so any item may be refreshed.
        if (player == null || player.getCurrentTimeline().isEmpty()) {
            return false;
        }
        final Timeline.Window window = new Timeline.Window();
        player.getCurrentTimeline().getWindow(player.getCurrentWindowIndex(), window);
        // Compared by identity with the window's tag, which holds the internal config.
        return window.mediaItem.localConfiguration != null
                && playerConfig == window.mediaItem.localConfiguration.tag;
    }

    private void firePlaylistEnded() {
        // Fired from maybeTransitionItem whenever the ended state shows no next item. A copy is
        // iterated, as in fireItemChange.
        final HashSet<PlaylistListener> playlistListenersCopy = new HashSet<>(playlistListeners);
        for (PlaylistListener playlistListener : playlistListenersCopy) {
            playlistListener.onPlaylistEnded();
        }
    }

    /**
     * Returns whether the player's source at windowIndex differs from the one last recorded, and
     * records the new one in the shared reference.
     */
    private boolean maybeUpdateCurrentMediaSource(final int windowIndex) {
        // Before the first item is established the media source is always reported as changed.
        if (currentConfigIndex == -1 && mainMediaSource != null) {
            currentMediaSource.set(mainMediaSource.getMediaSource(windowIndex));
            return true;
        } else {
            // Sources are compared by identity. Example: a refresh swaps the proxy in place, so
            // the same window index yields a new source and counts as changed.
            final MediaSource oldSource = currentMediaSource.get();
            // mainMediaSource can already be cleared while we are still in the release process
            final MediaSource newSource = mainMediaSource != null ? mainMediaSource.getMediaSource(windowIndex) : null;
            currentMediaSource.set(newSource);
            return oldSource != newSource;
        }
    }

    /**
     * Not synchronized. The set is only copied when firing, so registration should happen on the
     * thread that drives the player.
     */
    public void addPlaylistListener(@NonNull final PlaylistListener playlistListener) {
        playlistListeners.add(playlistListener);
    }

    public void removePlaylistListener(@NonNull final PlaylistListener playlistListener) {
        playlistListeners.remove(playlistListener);
    }

    /**
     * The fallback for items without their own DRM configuration in onCreateRendererContainers.
     * reset() does not clear it.
     */
    public void setInitialDrmConfiguration(@Nullable final DrmConfiguration drmConfiguration) {
        this.initialDrmConfiguration = drmConfiguration;
    }

    /**
     * The part of the planning window which lies BEFORE the current item.
     *
     * @return the number of items kept loaded before the current item
     */
    public int getPlaylistWindowBefore() {
        return playlistWindowBefore;
    }

    /**
     * Sizes the part of the planning window which lies BEFORE the current item.
     *
     * @param playlistWindowBefore the size of items that will be loaded before the current
     * @throws IllegalArgumentException if the size is negative
     */
    public void setPlaylistWindowBefore(final int playlistWindowBefore) {
        // Only negative sizes are rejected here. The MAX_WINDOW_SIZE cap and the capacity
        // adjustment are applied later by open().
        if (playlistWindowBefore < 0) {
            throw new IllegalArgumentException("Cannot set a negative playlistWindowBefore");
        }

        synchronized (playlistMutex) {
            this.playlistWindowBefore = playlistWindowBefore;
            // With currentConfigIndex -1 (not opened yet), updateLoadedItems returns without doing
            // anything.
            updateLoadedItems(currentConfigIndex);
        }
    }

    /**
     * The part of the planning window which lies AFTER the current item.
     *
     * @return the number of upcoming items kept loaded after the current item
     */
    public int getPlaylistWindowAfter() {
        return playlistWindowAfter;
    }

    /**
     * Sizes the part of the planning window which lies AFTER the current item.
     *
     * @param playlistWindowAfter the size of items that will be loaded after the current
     * @throws IllegalArgumentException if the size is negative
     */
    public void setPlaylistWindowAfter(final int playlistWindowAfter) {
        // Rejects negative sizes, like the before setter.
        if (playlistWindowAfter < 0) {
            throw new IllegalArgumentException("Cannot set a negative playlistWindowAfter");
        }

        synchronized (playlistMutex) {
            this.playlistWindowAfter = playlistWindowAfter;
            // Replans at once, so a larger window starts prefetching and a smaller one lets
            // trimming evict.
            updateLoadedItems(currentConfigIndex);
        }
    }

    /**
     * The maximum number of simultaneously loaded items. Eviction is soft: playback demand may
     * exceed the capacity.
     *
     * @return the maximum number of loaded items
     */
    public int getMaximumLoadedItems() {
        return maximumLoadedItems;
    }

    /**
     * Sizes the loaded-item capacity (see {@link #getMaximumLoadedItems()}).
     *
     * @param maximumLoadedItems the new maximum number of loaded items
     */
    public void setMaximumLoadedItems(final int maximumLoadedItems) {
        // No range check is made here; the replan trims to the new value one slot per call.
        synchronized (playlistMutex) {
            this.maximumLoadedItems = maximumLoadedItems;
            updateLoadedItems(currentConfigIndex);
        }
    }

    /**
     * Bandwidth can be reset when an item is requested explicitly or when items change automatically.
     * This can prevent abrupt quality changes when a playlist loads a new item for which bandwidth estimate would be inaccurate
     *
     * @param mode the mode for resetting the bandwidth estimate
     */
    public void setBandwidthResetMode(@BandwidthResetMode int mode) {
        // Read on later period preparations and explicit item changes; no estimate is reset at
        // this moment.
        bandwidthResetModeFlags = mode;
    }

    /**
     * @return the current {@link BandwidthResetMode}
     */
    public @BandwidthResetMode
    int getBandwidthResetMode() {
        return bandwidthResetModeFlags;
    }

    /**
     * Whether the bandwidth estimate is reset when a new item is explicitly selected.
     */
    private boolean resetBandwidthOnExplicitChange() {
        // Example: a mode of 0b11 makes both this and resetBandwidthOnImplicitChange return true.
        return (bandwidthResetModeFlags & BANDWIDTH_RESET_MODE_EXPLICIT_ITEM_CHANGE) != 0;
    }

    /**
     * Whether the bandwidth estimate is reset when playback automatically transitions to another item.
     */
    private boolean resetBandwidthOnImplicitChange() {
        return (bandwidthResetModeFlags & BANDWIDTH_RESET_MODE_AUTOMATIC_ITEM_TRANSITION) != 0;
    }

    /**
     * Whether the bandwidth estimate is reset when the playlist is opened.
     */
    private boolean resetBandwidthOnOpen() {
        // Opening shares the explicit-change flag; there is no separate flag for it.
        return resetBandwidthOnExplicitChange();
    }

    /**
     * Creates a {@link MediaSource} from the given PlayerConfig, wrapped by the ad loader when needed.
     *
     * @param playerConfigParam              The media's config.
     * @param attachInitialPositionProvider whether the initial position provider is attached
     * @param ignorePlayerPlugin            the plugin creating the media source
     * @return the created media source
     */
    @Override
    @NonNull
    public MediaSource createContentMediaSource(@NonNull PlayerConfig playerConfigParam,
            boolean attachInitialPositionProvider, @NonNull PlayerPlugin ignorePlayerPlugin) {
        // adLoader.createMediaSource calls back into this method for the unwrapped source. The
        // flag sends that nested call straight to the raw source, so it is not wrapped a second
        // time.
        if (creatingAdWrappedMediaSource) {
            // The ad loader asked for the underlying raw media source while building the
            // ad-wrapped source, so no wrapping or recursion must be introduced here.
            return createContentMediaSourceInternal(playerConfigParam, attachInitialPositionProvider,
                    ignorePlayerPlugin);
        }
        return createPlaylistItemMediaSource(playerConfigParam,
                attachInitialPositionProvider, ignorePlayerPlugin);
    }

    private @NonNull
    MediaSource createPlaylistItemMediaSource(@NonNull PlayerConfig playerConfig,
            boolean attachInitialPositionProvider, @NonNull PlayerPlugin ignorePlayerPlugin) {
        // The raw content source is built before wrapping, so it is ready as a fallback if
        // wrapping fails.
        final MediaSource contentMediaSource =
                createContentMediaSourceInternal(playerConfig, attachInitialPositionProvider, ignorePlayerPlugin);
        if (playerConfig.adRequest == null && playerConfig.adSchedule == null) {
            return contentMediaSource;
        }

        final AdLoader adLoader = getAdLoader();
        // Loaders that do not ask for the media source hook leave the raw source unwrapped.
        if (adLoader == null || !adLoader.requiresMediaSourceHook()) {
            return contentMediaSource;
        }

        // Only a synchronous result is accepted: the listener must deliver the source or an error
        // before createMediaSource returns.
        final AtomicReference<MediaSource> wrappedMediaSource = new AtomicReference<>();
        final AtomicReference<Exception> callbackError = new AtomicReference<>();
        creatingAdWrappedMediaSource = true;
        try {
            // The listener only stores the outcome; it is inspected after the finally block resets
            // the recursion flag.
            adLoader.createMediaSource(new Object(), playerConfig, ignorePlayerPlugin, new AdLoader.Listener() {
                @Override
                public void onMediaSource(@NonNull MediaSource mediaSource) {
                    wrappedMediaSource.set(mediaSource);
                }

                @Override
                public void onError(@NonNull Exception exception) {
                    callbackError.set(exception);
                }
            });
        } catch (Exception exception) {
            callbackError.set(exception);
        } finally {
            creatingAdWrappedMediaSource = false;
        }

        final MediaSource wrappedSource = wrappedMediaSource.get();
        if (wrappedSource != null) {
            return wrappedSource;
        }

        final Exception wrapperError = callbackError.get();
        // When the loader gave neither a source nor an error, a synthetic exception describes that
        // no source came back synchronously.
        final Exception effectiveError = wrapperError != null ? wrapperError :
                new UnsupportedOperationException("Ad loader did not return media source synchronously");
        Log.e(TAG, "Unable to create ad media source for playlist item", effectiveError);
        // The failure is reported to player listeners but is not fatal: the item plays without ads
        // from the raw source returned below.
        playerListeners.fireError(new BranovexPlayerException(
                1, 31,
                "Unsupported Ad Request while using SingleControllerPlaylist", effectiveError));
        return contentMediaSource;
    }

    @NonNull
    @Override
    protected PlayerConfig.Builder resolvePlayerConfig(@NonNull PlayerConfig playerConfig) {
        // Live configuration precedence: the controller's preset, then the config's own, then the
        // SDK default.
        PlayerConfig.Builder builder = super.resolvePlayerConfig(playerConfig);
        LiveConfiguration result = getPresetLiveConfiguration();
        if (result == null) {
            result = playerConfig.liveConfiguration;
            if (result == null) {
                result = SdkConsts.DEFAULT_LIVE_CONFIGURATION;
            }
        }
        builder.liveConfiguration(result);
        return builder;
    }

    @Override
    public void open(@NonNull Parcelable... playerConfigs) {
        // Starts at index 0; the int overload checks the start index against the list size.
        open(0, playerConfigs);
    }

    @Override
    public void open(int startIndex, @NonNull Parcelable... playerConfigs) {
        // Arrays.asList wraps the varargs array; open() copies each entry into a new list before
        // using it.
        open(startIndex, Arrays.asList(playerConfigs));
    }

    /**
     * Convenience method to open this controller using a single item only.
     *
     * @param itemConfig the item to play
     */
    @Override
    public void open(@NonNull final Bundle itemConfig) {
        // A one-item list; the Bundle is turned into a PlayerConfig by toPlayerConfig.
        open(Collections.singletonList(itemConfig));
    }

    @Override
    public void open(final @Nullable PlayerConfig itemConfig) {
        // A null config becomes a list holding null, which toPlayerConfig rejects with
        // IllegalArgumentException.
        open(Collections.singletonList(itemConfig));
    }

    @Override
    public void addItem(@NonNull PlayerConfig playerConfig) {
        // Appends at getSize(), so the added item never shifts currentConfigIndex unless the
        // player has finished.
        addItem(getSize(), playerConfig);
    }

    @Override
    public synchronized void addItem(int index, @NonNull PlayerConfig playerConfig) {
        if (mainMediaSource != null) {
            final ConfigWrapper wrapper = new ConfigWrapper(playerConfig);
            // The wrapper detects the same user instance being added twice, which would make the
            // user-to-internal map ambiguous.
            if (userConfigs.containsKey(wrapper)) {
                Log.e(TAG, "Cannot insert the same instance twice in the playlist " + playerConfig);
                throw new UnsupportedOperationException("Cannot insert the same instance twice in the playlist");
            }
            synchronized (playlistMutex) {
                // Inserting at the player's current window index moves the playing item, so the
                // next report is forced to reapply the transition.
                if (getPlayer() != null && index == getPlayer().getCurrentWindowIndex()) {
                    currentWindowChanged = true;
                }
                final PlayerConfig originalPlayerConfig = playerConfig;
                // The user config is resolved into an internal PlaylistConfig; the playlist logic
                // only uses this copy, and the user config is kept for callbacks.
                playerConfig = new PlaylistConfig(resolvePlayerConfig(playerConfig));
                final PlaylistItemSlot slot = insertSlot(index, playerConfig, originalPlayerConfig);

                // Only the first source ever created gets the initial position provider.
                MediaSource mediaSource = createPlaylistMediaSource(playerConfig, !initialPositionProviderAttached, null);
                if (mediaSource == null) {
                    mediaSource = createErrorMediaSource(playerConfig);
                }

                if (!initialPositionProviderAttached) {
                    initialPositionProviderAttached = true;
                }

                slot.contentMediaSource = mediaSource;
                // The generation is bumped before the proxy is created, so the proxy carries the
                // slot's current generation.
                slot.generation++;
                slot.mediaSource = new PlaylistItemMediaSource(slot, mediaSource, slot.generation,
                        playerHandler, slotLifecycleCallback);
                // The proxy is inserted at the same index as the slot.
                mainMediaSource.addMediaSource(index, slot.mediaSource);
                userConfigs.put(wrapper, playerConfig);

                // Into an empty playlist: the item becomes current and requested at once, before
                // the player reports any event.
                if (playlistItems.size() == 1) {
                    // Some small delay can occur before the very 1st event from the player, just make sure the user sees proper
                    // item
                    currentConfigIndex = 0;
                    requestedItemPlay = playerConfig;
                } else {
                    final boolean finished = isPlayerFinished();
                    // Example: current index 2, insert at 1, so the current item moves to 3 and
                    // the index follows it. Example for a finished player: 3 items with index 2
                    // ended, append at 3, so the index becomes 3 and playItem starts the new item.
                    if (currentConfigIndex != -1 && index <= currentConfigIndex || finished) {
                        currentConfigIndex++;
                    }

                    if (finished) {
                        playItem(currentConfigIndex);
                    }
                }
                // Replans around the possibly shifted index so the new item can be prefetched when
                // it falls inside the window.
                updateLoadedItems(currentConfigIndex);
            }
        }
    }

    /**
     * Whether the player has ended with its position at the end of the current item.
     *
     * @return the boolean state
     */
    private boolean isPlayerFinished() {
        // Only the ended state counts, and only with a known positive duration reached by the
        // position. Example: position 30000 and duration 30000 give true; an unset duration gives
        // false.
        final ExoPlayer player = getPlayer();
        if (player != null && player.getPlaybackState() == Player.STATE_ENDED) {
            final long position = player.getCurrentPosition();
            final long duration = player.getDuration();
            return duration != C.TIME_UNSET
                    && position != C.TIME_UNSET
                    && position > 0
                    && duration > 0
                    && position >= duration;
        }
        return false;
    }

    @Override
    public synchronized void removeItem(@NonNull PlayerConfig playerConfig) {
        if (mainMediaSource != null) {
            final PlayerConfig originalPlayerConfig = playerConfig;
            final ConfigWrapper wrapper = new ConfigWrapper(playerConfig);
            playerConfig = userConfigs.get(wrapper);

            // An unknown user config translates to null, and indexOfConfig(null) gives -1, which
            // equals C.INDEX_UNSET.
            final int index = indexOfConfig(playerConfig);
            if (index != C.INDEX_UNSET) {
                synchronized (playlistMutex) {
                    final PlaylistItemSlot removedSlot = currentSlot();
                    final boolean isCurrent = removedSlot != null && removedSlot.config == playerConfig;

                    // Removing the player's current window moves the playing item, so the next
                    // report is forced.
                    if (getPlayer() != null && index == getPlayer().getCurrentWindowIndex()) {
                        currentWindowChanged = true;
                    }

                    // Removing the current last item moves to the next (wrapping) or previous item
                    final int lastIndex = playlistItems.size() - 1;
                    // Removing the current last item first navigates away from it: forward with
                    // wrapping (to index 0), else backward. The index bookkeeping below is then
                    // skipped because navigation owns it.
                    boolean removingLastWhilePlaying = playlistItems.size() > 1 && lastIndex == currentConfigIndex && getConfig(lastIndex) == playerConfig;
                    if (removingLastWhilePlaying) {
                        if (wrapPlaylist) {
                            nextItem();
                        } else {
                            previousItem();
                        }
                    }

                    // The removed config's stored url can no longer be dispatched.
                    effectiveUrlDispatcher.removeEffectiveUrl(playerConfig);

                    final PlaylistItemSlot slot = playlistItems.get(index);
                    // The proxy leaves the wrapper and the slot leaves the list together, keeping
                    // the indexes of the two aligned.
                    mainMediaSource.removeMediaSource(index);
                    playlistItems.remove(index);
                    userConfigs.remove(wrapper);
                    // Also removed from both target sets, so the shared policy no longer sees the
                    // slot.
                    preloadTargets.remove(slot);
                    protectedTargets.remove(slot);

                    // The ad loader learns about the dropped content source, and load listeners
                    // hear an unload only if they heard a load.
                    notifyContentMediaSourceReleased(playerConfig, slot.contentMediaSource);
                    if (slot.loadNotified) {
                        onItemUnloaded(playerConfig);
                    }

                    if (removingLastWhilePlaying && currentConfigIndex >= playlistItems.size()) {
                        currentConfigIndex = wrapPlaylist ? 0 : playlistItems.size() - 1;
                    }
                    if (currentConfigIndex != -1 && !removingLastWhilePlaying) {
                        // Example: with the current index at 4, removing index 1 moves the current
                        // item to 3, and the index follows it.
                        if (index < currentConfigIndex) {
                            currentConfigIndex--;
                        }
                        // Removing the only item, or the last one in other cases, leaves no valid
                        // index, so the index returns to the unset state.
                        if (playlistItems.isEmpty() || currentConfigIndex >= playlistItems.size()) {
                            currentConfigIndex = C.INDEX_UNSET;
                        }
                        // Removing the current item re-targets the item now at the current index.
                        if (isCurrent && currentConfigIndex != C.INDEX_UNSET) {
                            requestedItemPlay = getConfig(currentConfigIndex);
                        }
                        updateLoadedItems(currentConfigIndex);
                    }
                }
            } else {
                Log.e(TAG, "Cannot remove item which is not in the Playlist: " + originalPlayerConfig.contentUrl);
            }
        }
    }

    @Override
    public synchronized void swap(@NonNull PlayerConfig playerConfig1, @NonNull PlayerConfig playerConfig2) {
        if (mainMediaSource != null) {
            final ConfigWrapper wrapper1 = new ConfigWrapper(playerConfig1);
            final ConfigWrapper wrapper2 = new ConfigWrapper(playerConfig2);
            playerConfig1 = userConfigs.get(wrapper1);
            playerConfig2 = userConfigs.get(wrapper2);
            final int index1 = indexOfConfig(playerConfig1);
            final int index2 = indexOfConfig(playerConfig2);
            if (index1 != C.INDEX_UNSET && index2 != C.INDEX_UNSET) {
                if (index1 != index2) {
                    synchronized (playlistMutex) {
                        // Working with the lower and higher index makes the two-move swap below
                        // independent of argument order.
                        final int firstIndex = Math.min(index1, index2);
                        final int secondIndex = Math.max(index1, index2);
                        // Config first: the move fires a Timeline update which
                        // must see the swapped configs.
                        Collections.swap(playlistItems, firstIndex, secondIndex);
                        // Swapping is done with two moves
                        mainMediaSource.moveMediaSource(firstIndex, secondIndex);
                        // Example with indexes 1 and 4 on items A-E: moving 1 to 4 gives A C D E
                        // B, then moving 3 to 1 gives A E C D B, which is exactly the swap.
                        mainMediaSource.moveMediaSource(secondIndex - 1, firstIndex);
                        // The current index follows the item that was playing to its new position.
                        if (currentConfigIndex == firstIndex) {
                            currentConfigIndex = secondIndex;
                        } else if (currentConfigIndex == secondIndex) {
                            currentConfigIndex = firstIndex;
                        }

                        updateLoadedItems(currentConfigIndex);
                    }
                }
            } else {
                Log.e(TAG, "Both PlayerConfigs must exist in the Playlist");
            }
        }
    }

    /**
     * Returns the current item being played.
     *
     * @return the current item or null if nothing is loaded.
     */
    @Override
    public @Nullable
    PlayerConfig getCurrentItem() {
        // Returns the user config of the established item; a pending request that is not
        // established yet is not reported.
        if (currentConfigIndex != C.INDEX_UNSET) {
            return getConfigForUser(getConfig(currentConfigIndex));
        }

        return null;
    }

    /**
     * The playlist index of the current item.
     *
     * @return the current item index, or -1 when nothing is established
     */
    @Override
    public int getCurrentItemIndex() {
        return currentConfigIndex;
    }

    @Override
    public List<PlayerConfig> getPlaylist() {
        // A snapshot of user configs in playlist order, wrapped as unmodifiable; later playlist
        // changes are not reflected in it.
        List<PlayerConfig> playerConfigs = new ArrayList<>(playlistItems.size());
        // PlaylistConfig is internal config and this list is sent back to Client
        // So re-map to original config
        for (PlaylistItemSlot playlistItem : playlistItems) {
            playerConfigs.add(playlistItem.userConfig);
        }
        return Collections.unmodifiableList(playerConfigs);
    }

    /**
     * Opens this controller using the given parameters, plays the first item in the list.
     *
     * @param playerConfigs the configs to be opened
     */
    @Override
    public void open(@NonNull final List<? extends Parcelable> playerConfigs) {
        open(0, playerConfigs);
    }

    @Override
    public void open(int startIndex, @NonNull List<? extends Parcelable> playerConfigs) {
        // The public overloads reject a start index outside the list; clampStartIndex only matters
        // for the restore path that calls the private overload directly.
        if (startIndex < 0 || startIndex >= playerConfigs.size()) {
            throw new IllegalArgumentException("Invalid start index : " + startIndex);
        }
        open(startIndex, null, playerConfigs);
    }

    /**
     * Opens this controller using the given parameters, plays the given start item.
     *
     * @param startIndex      the index within playlist to start from.
     * @param extraParameters the extra open parameters, or null
     * @param playerConfigs   the configs to be opened
     */
    private void open(int startIndex, final @Nullable ExtraParameters extraParameters,
            final @Nullable List<? extends Parcelable> playerConfigs) {
        // The private overload is shared by the public open calls and by openOnHdmiConnected,
        // which also passes extra parameters.
        Log.d(TAG, "Open " + getIdHashCode());

        if (playerConfigs == null || playerConfigs.size() == 0) {
            throw new IllegalArgumentException("Open list must not be null or empty");
        }

        // Convert the List<Parcelable> to List<PlayerConfig> before touching the playlist
        List<PlayerConfig> convertedConfigs = new ArrayList<>(playerConfigs.size());
        // Converted before the lock is taken, so bad input throws without blocking or changing the
        // playlist.
        for (Parcelable playerConfig : playerConfigs) {
            convertedConfigs.add(toPlayerConfig(playerConfig));
        }

        // Blocks until the previous open has been released, and interrupts do not cut the wait
        // short.
        acquirePlaylistOpenReleaseLock();
        try {
            // Only the slots are cleared here; userConfigs and the other state were emptied by the
            // reset() that release triggers.
            playlistItems.clear();

            for (PlayerConfig playerConfig : convertedConfigs) {
                // The playlist works on resolved internal PlaylistConfig copies, user configs are kept for callbacks
                final PlayerConfig resolvedConfig = new PlaylistConfig(resolvePlayerConfig(playerConfig));
                // Slots are appended in order, so slot i is the i-th config of the list.
                insertSlot(playlistItems.size(), resolvedConfig, playerConfig);
                userConfigs.put(new ConfigWrapper(playerConfig), resolvedConfig);
            }
            startIndex = clampStartIndex(startIndex);
            PlayerConfig underlyingConfig = getConfig(startIndex);

            // Limit the window size and make sure the maximum number of loaded items covers the window
            final int windowSize = playlistWindowBefore + playlistWindowAfter + 1;
            if (windowSize > MAX_WINDOW_SIZE) {
                // Adjust the after ratio to leave room for current item
                playlistWindowAfter = Math.round(((float) playlistWindowAfter / windowSize) * MAX_WINDOW_SIZE);
                playlistWindowBefore = MAX_WINDOW_SIZE - playlistWindowAfter - 1;
                maximumLoadedItems = MAX_WINDOW_SIZE;
                Log.w(TAG, "Window exceeds " + MAX_WINDOW_SIZE + " items. Setting"
                        + " before=" + playlistWindowBefore
                        + ", after=" + playlistWindowAfter
                        + " and maximum=" + maximumLoadedItems + ".");
            } else if (windowSize > maximumLoadedItems) {
                Log.w(TAG, "Detected invalid configuration with items before=" + playlistWindowBefore
                        + ", after=" + playlistWindowAfter
                        + " and maximum=" + maximumLoadedItems
                        + ". Setting maximum to " + windowSize);
                maximumLoadedItems = windowSize;
            }

            // Set before super.open, because the overridden createMediaSource and
            // prepareMediaSource read it to choose the starting item.
            requestedItemPlay = underlyingConfig;
            super.open(underlyingConfig, extraParameters);
        } finally {
            // Release the lock if opening did not establish a current item
            if (getCurrentConfig() == null) {
                releasePlaylistOpenReleaseLock();
            }
        }
    }

    private static @NonNull
    PlayerConfig toPlayerConfig(@Nullable final Parcelable playerConfig) {
        // Bundles are rebuilt into a PlayerConfig; any other type, including null, fails the whole
        // open before the playlist is changed.
        if (playerConfig instanceof Bundle) {
            return new PlayerConfig.Builder((Bundle) playerConfig).get();
        } else if (playerConfig instanceof PlayerConfig) {
            return (PlayerConfig) playerConfig;
        } else {
            throw new IllegalArgumentException("Expected a List of either Bundles or PlayerConfigs");
        }
    }

    private int clampStartIndex(final int startIndex) {
        // Out-of-range indexes fall back to 0 and log a warning instead of throwing.
        if (startIndex >= 0 && startIndex < playlistItems.size()) {
            return startIndex;
        }

        Log.w(TAG, "Start index " + startIndex + " is outside the playlist of " + playlistItems.size() + " items, starting at the first one");
        return 0;
    }

    /**
     * Releases this controller. In order to reuse it, open() must be called.
     *
     * @param preservePlayerResources   whether the player resources are preserved
     * @param preservePlayerViewSurface whether the player view surface is preserved
     */
    @Override
    public synchronized void release(boolean preservePlayerResources, boolean preservePlayerViewSurface) {
        // Synchronized on this, like the playlist edits, so a release cannot interleave with
        // addItem, removeItem or swap.
        try {
            Log.d(TAG, "Release " + getIdHashCode());
            super.release(preservePlayerResources, preservePlayerViewSurface);
        } finally {
            // The permit is returned even if the parent release throws, so a later open() cannot
            // block forever.
            releasePlaylistOpenReleaseLock();
        }
    }

    @Override
    public void openState(@NonNull Bundle bundle) {
        // Three entries are required: the parent's state, a playlist index other than -1 and the
        // config list. Any that is missing throws IllegalArgumentException.
        Bundle playerControllerBundle = bundle.getBundle(SAVED_PLAYBACK_STATE_BUNDLE_KEY);
        if (playerControllerBundle == null) {
            throw new IllegalArgumentException("Expected a Bundle with player state");
        }

        // The parent's saved state supplies the resume position, applied on the next timeline
        // change.
        resumingPlayerConfig = new PlayerConfig.Builder(playerControllerBundle).get();

        resumingWindowIndex = bundle.getInt(SAVED_PLAYLIST_INDEX_BUNDLE_KEY, C.INDEX_UNSET);
        if (resumingWindowIndex == C.INDEX_UNSET) {
            throw new IllegalArgumentException("Expected a valid playlist index");
        }

        List<? extends Parcelable> playerConfigs = bundle.getParcelableArrayList(SAVED_PLAYLIST_CONFIGS_BUNDLE_KEY);
        if (playerConfigs == null) {
            throw new IllegalArgumentException("Expected a valid playlist list");
        }

        // The saved index serves both as the start index and as resumingWindowIndex, whose
        // position is applied once the timeline appears.
        open(resumingWindowIndex, playerConfigs);
    }

    @Override
    public boolean saveState(@NonNull Bundle bundle) {
        // Nothing is written to the bundle unless the parent saved its own state.
        Bundle stateBundle = new Bundle();
        if (super.saveState(stateBundle)) {
            bundle.putBundle(SAVED_PLAYBACK_STATE_BUNDLE_KEY, stateBundle);
            bundle.putParcelableArrayList(SAVED_PLAYLIST_CONFIGS_BUNDLE_KEY, new ArrayList<>(getPlaylist()));
            // A saved index of -1 (nothing established) cannot be restored, because the restore
            // paths reject it.
            bundle.putInt(SAVED_PLAYLIST_INDEX_BUNDLE_KEY, currentConfigIndex);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void openOnHdmiConnected(@NonNull Bundle bundle, @Nullable ConfigurationProvider newHdmiConfigurationProvider) {
        Bundle playerControllerBundle = bundle.getBundle(SAVED_PLAYBACK_STATE_BUNDLE_KEY);
        if (playerControllerBundle == null) {
            throw new IllegalArgumentException("Expected a Bundle with player state");
        }

        resumingPlayerConfig = new PlayerConfig.Builder(playerControllerBundle).get();
        if (newHdmiConfigurationProvider != null) {
            PlayerConfig playerConfig = newHdmiConfigurationProvider.getPlayerConfig(resumingPlayerConfig);
            if (playerConfig != null) {
                Log.d(TAG, "Updated config before restart");
                resumingPlayerConfig = playerConfig;
            }
        }

        resumingWindowIndex = bundle.getInt(SAVED_PLAYLIST_INDEX_BUNDLE_KEY, C.INDEX_UNSET);
        if (resumingWindowIndex == C.INDEX_UNSET) {
            throw new IllegalArgumentException("Expected a valid playlist index");
        }

        List<PlayerConfig> playerConfigs = bundle.getParcelableArrayList(SAVED_PLAYLIST_CONFIGS_BUNDLE_KEY);
        if (playerConfigs == null) {
            throw new IllegalArgumentException("Expected a valid playlist list");
        }

        // Calls the private open directly, so the public start-index check is bypassed and
        // clampStartIndex handles a bad index.
        open(resumingWindowIndex, new ExtraParameters(true), playerConfigs);

        // The flag is read from the resumed config, which may have been replaced by the provider
        // above.
        if (resumingPlayerConfig.pauseOnHdmiDisconnected) {
            Log.d(TAG, "Pausing on HDM disconnected");
            pause();
        }
    }

    /**
     * This will wrap around the list of items when reaching at its end for a next/previous item.
     *
     * @param wrapPlaylist true to wrap around both ends of the Playlist, false otherwise
     */
    public void setWrapAroundPlaylistEdges(final boolean wrapPlaylist) {
        // Replans at once, because wrapping changes which neighbours fall inside the window at the
        // playlist edges.
        synchronized (playlistMutex) {
            this.wrapPlaylist = wrapPlaylist;
            updateLoadedItems(currentConfigIndex);
        }
    }

    @Override
    public @Nullable
    PlayerConfig nextItem() {
        // Step from the pending target so consecutive skips walk forward
        final int requestedIndex = indexOfConfig(requestedItemPlay);
        // Example: current index 2 with a pending request for 3, so the next call targets 4;
        // repeated presses walk forward without waiting for each seek.
        final int anchorIndex = requestedIndex != C.INDEX_UNSET ? requestedIndex : currentConfigIndex;
        return stepToItem(anchorIndex, 1, C.TIME_UNSET);
    }

    /**
     * The playlist index one step from {@code anchorIndex} in {@code direction} (+1/-1),
     * honouring the wrap mode.
     */
    private int stepIndex(final int anchorIndex, final int direction) {
        // Example with 5 items: anchor 4 and +1 gives 0 with wrapping, otherwise -1; anchor 0 and
        // -1 gives 4 with wrapping, otherwise -1; anchor -1 and +1 gives 0.
        if (playlistItems.isEmpty()) {
            return C.INDEX_UNSET;
        }
        final int target = anchorIndex + direction;
        if (target < 0) {
            return wrapPlaylist ? playlistItems.size() - 1 : C.INDEX_UNSET;
        }
        if (target >= playlistItems.size()) {
            return wrapPlaylist ? 0 : C.INDEX_UNSET;
        }
        return target;
    }

    /**
     * A step to the adjacent item. If a selection is pending and the step leads back to the
     * current item without an explicit position, the pending selection is cancelled instead.
     */
    private @Nullable
    PlayerConfig stepToItem(final int anchorIndex, final int direction, final long positionMs) {
        // Without a player nothing happens, and null is returned.
        if (getPlayer() == null) {
            return null;
        }
        final int targetIndex = stepIndex(anchorIndex, direction);
        if (targetIndex == C.INDEX_UNSET) {
            return null;
        }
        synchronized (playlistMutex) {
            // Example: current index 2, next requested 3, then previous anchors on 3 and targets
            // 2, the current item, so the request is dropped instead of seeking. A position other
            // than TIME_UNSET, as reverse playback uses, still seeks.
            if (requestedItemPlay != null && targetIndex == currentConfigIndex
                    && positionMs == C.TIME_UNSET) {
                Log.d(TAG, "Cancelling pending item selection, staying on item " + currentConfigIndex);
                requestedItemPlay = null;
                updateLoadedItems(currentConfigIndex);
                return getConfigForUser(getConfig(targetIndex));
            }
        }

        // The target config is read before playItemInternal, whose replan may change the
        // bookkeeping.
        final PlayerConfig targetConfig = getConfig(targetIndex);
        playItemInternal(targetIndex, positionMs);
        return getConfigForUser(targetConfig);
    }

    /**
     * Plays the item at the requested index and starts at the requested position into the content.
     *
     * @param itemIndex          the item's index in the playlist
     * @param positionInPeriodUs the position in microseconds, or {@link C#TIME_UNSET} for the default position
     * @return the user config {@link PlayerConfig} of the item to be played or null
     * if the item index is not valid.
     */
    public @Nullable
    PlayerConfig playItem(final int itemIndex, final long positionInPeriodUs) {
        PlayerConfig start = null;
        // Converted from microseconds to milliseconds, with C.TIME_UNSET kept as is so the default
        // position survives.
        final long positionMs = positionInPeriodUs == C.TIME_UNSET ? C.TIME_UNSET : C.usToMs(positionInPeriodUs);
        // Returns the user config only when playItemInternal started or parked the request; an
        // invalid index gives null.
        if (itemIndex != C.INDEX_UNSET && playItemInternal(itemIndex, positionMs)) {
            start = getConfig(itemIndex);
        }
        return getConfigForUser(start);
    }

    @Override
    public @Nullable
    PlayerConfig playItem(final int itemIndex) {
        // Uses the item's default start position.
        return playItem(itemIndex, C.TIME_UNSET);
    }

    /**
     * The playlist index of the item before the current one, or {@link C#INDEX_UNSET} when there is none.
     */
    public int getPreviousItemIndex() {
        // Ignores any pending request: stepping starts from the established index.
        return getPlayer() != null ? stepIndex(currentConfigIndex, -1) : C.INDEX_UNSET;
    }

    /**
     * The playlist index of the item after the current one, or {@link C#INDEX_UNSET} when there is none.
     */
    public int getNextItemIndex() {
        // Also used by maybeTransitionItem at the ended state to choose between continuing and
        // ending.
        return getPlayer() != null ? stepIndex(currentConfigIndex, +1) : C.INDEX_UNSET;
    }

    @Override
    public @Nullable
    PlayerConfig previousItem() {
        // Uses the item's default position; the Long.MIN_VALUE variant starts at the item's end.
        return previousItem(C.TIME_UNSET);
    }

    public @Nullable
    PlayerConfig previousItem(final long positionMs) {
        // Anchors on the pending request, as nextItem does, so repeated backward steps accumulate.
        final int requestedIndex = indexOfConfig(requestedItemPlay);
        final int anchorIndex = requestedIndex != C.INDEX_UNSET ? requestedIndex : currentConfigIndex;
        return stepToItem(anchorIndex, -1, positionMs);
    }

    public @Nullable
    PlayerConfig getPlayerConfig(final @NonNull PlayerConfig userConfig) {
        // Translates a user config into its internal copy, or null when it is not in the playlist.
        final ConfigWrapper wrapper = new ConfigWrapper(userConfig);
        return userConfigs.get(wrapper);
    }

    @Override
    public void seekWith(final long offset) {
        // Offsets are in the units getPosition and getDuration use, which seekAcrossWindows treats
        // as microseconds.
        final ExoPlayer player = getPlayer();
        if (null == player) {
            return;
        }
        final Timeline timeline = player.getCurrentTimeline();
        if (timeline.isEmpty() || offset == 0) {
            return;
        }

        if (offset > 0) {
            long duration = getDuration();
            // A negative duration (unknown) makes cross-item seeking impossible, so the parent's
            // seek handles it.
            if (duration < 0) {
                super.seekWith(offset);
                return;
            }

            final long position = getPosition();
            // Example: duration 10 s, position 8 s and offset +5 s leave 2 s in this item, so 3 s
            // are carried into the following windows.
            final long left = duration - position;
            if (offset <= left) {
                super.seekWith(offset);
                return;
            }
            seekAcrossWindows(player, timeline, offset - left, true);
        } else {
            final long negativeOffset = -offset;
            final long position = getPosition();
            // Backward: an offset that does not reach back past 0 stays within the item.
            if (negativeOffset <= position) {
                super.seekWith(offset);
                return;
            }
            seekAcrossWindows(player, timeline, negativeOffset - position, false);
        }
    }

    /**
     * Seeks the remaining {@code offset} microseconds across the following (or preceding) windows,
     * clamping to the last (or first) window edge when the playlist boundary is reached.
     */
    private void seekAcrossWindows(final @NonNull ExoPlayer player, final @NonNull Timeline timeline,
            long offset, boolean forward) {
        // Example forward: 3 s remain, the next window lasts 2 s, so 1 s remains for the window
        // after it, lasting 10 s, which is seeked to 1 s. Backward: 3 s remain and the previous
        // window lasts 10 s, so it is seeked to 7 s.
        final int step = forward ? 1 : -1;
        final Timeline.Window window = new Timeline.Window();
        for (int i = player.getCurrentWindowIndex() + step; i >= 0 && i < timeline.getWindowCount(); i += step) {
            timeline.getWindow(i, window);
            // A window without a duration absorbs the rest of the offset at its default position.
            if (window.durationUs == C.TIME_UNSET) {
                // No duration to reduce the offset with => seek to the default position
                seekToDefaultPosition(player, i, offset);
                return;
            }
            if (offset <= window.durationUs) {
                final long positionInWindow = forward ? offset : window.durationUs - offset;
                seekTo(player, i, TimeUtils.us2ms(positionInWindow), offset);
                return;
            }
            offset -= window.durationUs;
        }
        // Running off the end clamps to the end of the last window forward, or to position 0 of
        // the first window backward.
        final int lastOrFirst = forward ? timeline.getLastWindowIndex(false) : timeline.getFirstWindowIndex(false);
        timeline.getWindow(lastOrFirst, window);
        seekTo(player, lastOrFirst, forward ? window.getDurationMs() : 0, offset);
    }

    private void seekTo(final @NonNull ExoPlayer player, final int windowIndex, final long positionMs, final long offset) {
        try {
            // An invalid window index or position is logged and swallowed; the player keeps its
            // position.
            player.seekTo(windowIndex, positionMs);
        } catch (IllegalSeekPositionException e) {
            Log.e(TAG, "Failed seeking to window " + windowIndex + " position ms " + positionMs + " with offset us : " + offset + ", error : " + e.getMessage());
        }
    }

    private void seekToDefaultPosition(final @NonNull ExoPlayer player, final int windowIndex, final long offset) {
        try {
            // Same handling as seekTo; C.TIME_UNSET asks for the window's default position.
            player.seekTo(windowIndex, C.TIME_UNSET);
        } catch (IllegalSeekPositionException e) {
            Log.e(TAG, "Failed seeking to the default position of window " + windowIndex + " with offset us : " + offset + ", error : " + e.getMessage());
        }
    }

    /**
     * Clears all playlist state. Listeners, window sizes, capacity, bandwidth flags and the
     * initial DRM configuration survive, but wrapping is turned off.
     */
    private void reset() {
        currentConfigIndex = C.INDEX_UNSET;
        wrapPlaylist = false;
        currentWindowChanged = false;
        explicitSeekTargetConfig = null;
        // The wrapper is cleared before the slots, so its children go before the bookkeeping that
        // describes them.
        if (mainMediaSource != null) {
            mainMediaSource.clear();
            mainMediaSource = null;
        }
        initialPositionProviderAttached = false;
        achievedReadyState = false;
        requestedItemPlay = null;

        effectiveUrlDispatcher.clear();
        playlistItems.clear();
        currentMediaSource.set(null);
        preloadTargets.clear();
        protectedTargets.clear();
        userConfigs.clear();
    }

    @Override
    protected void onTimelineChangedInternal(@NonNull final Timeline timeline, final int reason) {
        // The parent runs first so that its own timeline state is up to date before the playlist
        // reacts.
        super.onTimelineChangedInternal(timeline, reason);

        // Resume the restored item and position once the timeline is available
        if (resumingWindowIndex != C.INDEX_UNSET) {
            ExoPlayer player = getPlayer();
            if (player != null) {
                // The saved position in microseconds becomes milliseconds for playItemInternal,
                // which may seek or park the request.
                playItemInternal(resumingWindowIndex, TimeUtils.us2ms(resumingPlayerConfig != null ? resumingPlayerConfig.positionUs : C.TIME_UNSET));
            }
            resumingWindowIndex = C.INDEX_UNSET;
            resumingPlayerConfig = null;
        }
        // Every timeline change can reveal a real window for a pending request, so the window is
        // reconciled each time.
        maybeReportWindowChange();
    }

    @Override
    protected void onPositionDiscontinuityInternal(final int reason) {
        // Other discontinuity reasons are not handled here; they reach reconciliation through
        // timeline and state callbacks.
        super.onPositionDiscontinuityInternal(reason);

        // Automatic transition to the next item
        if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
            maybeReportWindowChange();
        }
    }

    @Override
    protected void onPlayerErrorInternal(@NonNull final PlaybackException error) {
        // A failure that belongs to a playlist item is reported as a fatal transition error
        // instead of being handed to the parent's error handling.
        synchronized (playlistMutex) {
            final FailedPlaylistItem failedItem = resolveFailedPlaylistItem(error);
            if (failedItem != null) {
                // The pending request cannot complete any more, so it is dropped before the
                // report.
                requestedItemPlay = null;
                reportFatalItemTransition(failedItem.config, indexOfConfig(failedItem.config), failedItem.cause);
                return;
            }
        }
        super.onPlayerErrorInternal(error);
    }

    /**
     * The failed slot's config and cause, or null when the error belongs to no failed playlist item.
     */
    private @Nullable
    FailedPlaylistItem resolveFailedPlaylistItem(@NonNull final PlaybackException error) {
        // The error or one of its causes is a stored load failure of a slot.
        for (final PlaylistItemSlot slot : playlistItems) {
            // First pass: the error itself, or one of its causes, is the exact throwable stored by
            // handleItemLoadError.
            if (slot.loadFailureCause != null && containsCauseIdentity(error, slot.loadFailureCause)) {
                return new FailedPlaylistItem(slot.config, slot.loadFailureCause);
            }
        }

        // Otherwise resolve the failed window from the error's media period.
        final ExoPlayer player = getPlayer();
        if (player == null) {
            return null;
        }
        int windowIndex = C.INDEX_UNSET;
        final Timeline timeline = player.getCurrentTimeline();
        // Second pass: the error's media period gives its period and window; window index i is
        // taken to be slot i.
        if (error instanceof ExoPlaybackException && !timeline.isEmpty()) {
            final MediaPeriodId mediaPeriodId = ((ExoPlaybackException) error).mediaPeriodId;
            if (mediaPeriodId != null) {
                final int periodIndex = timeline.getIndexOfPeriod(mediaPeriodId.periodUid);
                if (periodIndex != C.INDEX_UNSET) {
                    final Timeline.Period period = new Timeline.Period();
                    timeline.getPeriod(periodIndex, period);
                    windowIndex = period.windowIndex;
                }
            }
        }
        // A window outside the playlist range gives null, and the parent handles the error.
        if (windowIndex < 0 || windowIndex >= playlistItems.size()) {
            return null;
        }
        final PlaylistItemSlot slot = playlistItems.get(windowIndex);
        // Only a slot that has a stored load failure claims the error.
        if (!slot.hasLoadFailure()) {
            return null;
        }
        return new FailedPlaylistItem(slot.config, slot.loadFailureCause);
    }

    /**
     * Matches by reference along the cause chain; equal but distinct throwables do not match.
     */
    private static boolean containsCauseIdentity(@NonNull final Throwable error, @NonNull final Throwable cause) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current == cause) {
                return true;
            }
            final Throwable next = current.getCause();
            // A throwable that is its own cause stops the walk.
            if (next == current) {
                break;
            }
        }
        return false;
    }

    @Override
    protected void onPlayerStateChangedInternal(final boolean playWhenReady, final int playbackState) {
        // The parent first, then reconciliation, then the item transition checks, then the ready
        // flag.
        super.onPlayerStateChangedInternal(playWhenReady, playbackState);
        // Item transition must take place before the playlist end checks.
        maybeReportWindowChange();
        maybeTransitionItem(playbackState);
        // Once playback has been ready, onPeriodPreparedInternal stops treating period
        // preparations as part of opening.
        if (playbackState == Player.STATE_READY) {
            achievedReadyState = true;
        }
    }

    @Override
    protected synchronized void releaseInternal(boolean preservePlayerResources, boolean preservePlayerViewSurface) {
        // The parent releases the player first; reset() then drops the wrapper and all slots.
        super.releaseInternal(preservePlayerResources, preservePlayerViewSurface);
        reset();
    }

    private void acquirePlaylistOpenReleaseLock() {
        // acquireUninterruptibly keeps waiting through interrupts, so open() cannot return without
        // holding the permit.
        playlistOpenReleaseLock.acquireUninterruptibly();
        playlistOpenReleaseLockHeld.set(true);
    }

    private void releasePlaylistOpenReleaseLock() {
        // compareAndSet lets only the caller that sees true return the permit, so it is never
        // handed back twice.
        if (playlistOpenReleaseLockHeld.compareAndSet(true, false)) {
            playlistOpenReleaseLock.release();
        }
    }

    @Override
    protected synchronized void onDestroyInternal() {
        super.onDestroyInternal();
        playlistListeners.clear();
    }

    @Override
    protected @Nullable
    PlayerConfig getPlayerConfigInternal(@NonNull Object mediaPeriodId) {
        if (mediaPeriodId instanceof MaskingMediaPeriod) {
            MaskingMediaPeriod mediaPeriod = (MaskingMediaPeriod) mediaPeriodId;
            MediaSource mediaSource = mediaPeriod.getMediaSource();
            return getConfigForMediaSource(mediaSource);
        }
        return null;
    }

    @Override
    protected @NonNull
    MediaSource createMediaSource(@NonNull PlayerPlugin ignorePlayerPlugin) {
        // Non-atomic concatenation with lazy child preparation and an unshuffled order that starts
        // empty. The wrapper records the player's current child in the shared reference.
        mainMediaSource = new CompositeMediaSourceWrapper(new ConcatenatingMediaSource(false, true,
                new ShuffleOrder.UnshuffledShuffleOrder(0)),
                currentMediaSource);

        // The item to start the player with: the requested item, else the first one
        PlayerConfig initialConfig = requestedItemPlay != null ? requestedItemPlay : (!playlistItems.isEmpty() ? playlistItems.get(0).config : null);

        final List<MediaSource> mediaSources = new ArrayList<>(playlistItems.size());
        for (final PlaylistItemSlot slot : playlistItems) {
            // Only the initial item gets the initial position provider
            boolean markAsPosProvider = initialConfig == slot.config;
            MediaSource mediaSource = createPlaylistMediaSource(slot.config, !initialPositionProviderAttached && markAsPosProvider, ignorePlayerPlugin);
            // An error source keeps the child count equal to the slot count, so window indexes
            // stay aligned.
            if (mediaSource == null) {
                // Use an error source as place holder so the failure is reported for this item
                mediaSource = createErrorMediaSource(slot.config);
            }

            if (markAsPosProvider) {
                initialPositionProviderAttached = true;
            }

            slot.contentMediaSource = mediaSource;
            // A new generation and the UNPREPARED state discard any state left from an earlier
            // player binding of the same slot.
            slot.generation++;
            slot.transitionTo(PlaylistItemSlot.PreparationState.UNPREPARED);
            slot.mediaSource = new PlaylistItemMediaSource(slot, mediaSource, slot.generation,
                    playerHandler, slotLifecycleCallback);
            mediaSources.add(slot.mediaSource);
        }

        // All children are added in one call; after that a single replan around the initial item
        // prepares the window.
        mainMediaSource.addMediaSources(mediaSources);
        if (initialConfig != null) {
            final int initialIndex = indexOfConfig(initialConfig);
            synchronized (playlistMutex) {
                updateLoadedItems(initialIndex);
            }
        }

        return mainMediaSource;
    }

    @Override
    protected void prepareMediaSource(@NonNull ExoPlayer player, @NonNull MediaSource mediaSource) {
        final int initialWindowIndex = indexOfConfig(requestedItemPlay);
        if (initialWindowIndex < 0) {
            // No start item: prepare from the first window rather than throwing.
            Log.w(TAG, "Preparing without a start item, the pending selection "
                    + (requestedItemPlay == null ? "is unset" : "has left the playlist")
                    + "; starting on the first window");
            super.prepareMediaSource(player, mediaSource);
            return;
        }

        // The single wrapper is the player's only source, and the start window index selects the
        // item inside it.
        player.setMediaSources(Collections.singletonList(mediaSource), initialWindowIndex, C.TIME_UNSET);
        player.prepare();
    }

    private @Nullable
    MediaSource createPlaylistMediaSource(final @NonNull PlayerConfig playerConfig,
            boolean attachInitialPositionProvider, final @Nullable PlayerPlugin ignorePlayerPlugin) {
        // The plugin passed in is reused only if it supports the config's content type and DRM;
        // otherwise a plugin for the config is looked up.
        PlayerPlugin playerPlugin = ignorePlayerPlugin;
        if (playerPlugin == null || !playerPlugin.isFormatSupported(playerConfig.contentType, playerConfig.drmConfiguration)) {
            playerPlugin = getPlayerPlugin(playerConfig);
        }
        if (playerPlugin == null) {
            Log.e(TAG, "Cannot find a Player Plugin for " + playerConfig);
            return null;
        }

        Log.v(TAG, "Creating child MediaSource from: " + playerPlugin.getClass().getSimpleName());
        // Goes through the overridden createContentMediaSource, so the ad wrapping applies here as
        // well.
        final MediaSource mediaSource = createContentMediaSource(playerConfig, attachInitialPositionProvider, playerPlugin);
        if (mediaSource == null) {
            Log.e(TAG, "Unable to create MediaSource for " + playerConfig);
            return null;
        }
        return mediaSource;
    }

    private void notifyContentMediaSourceReleased(final @NonNull PlayerConfig playerConfig,
            final @Nullable MediaSource contentMediaSource) {
        // Nothing was built for this slot, so there is nothing to report.
        if (contentMediaSource == null) {
            return;
        }

        // The ad loader is told about every content source that leaves the playlist, whether it
        // was replaced or removed.
        final AdLoader adLoader = getAdLoader();
        if (adLoader != null) {
            adLoader.onContentMediaSourceReleased(playerConfig, contentMediaSource);
        }
    }

    /**
     * Rebuilds the preload and protected targets around the given index, requests the
     * preparation of the current, requested and preload target items and trims the loaded
     * items to the capacity. It must be called in a synchronized block.
     *
     * @param currentConfigIndex the playlist index to plan around
     */
    private void updateLoadedItems(final int currentConfigIndex) {
        // Returns early for an unset or out-of-range anchor, or when no wrapper exists.
        if (currentConfigIndex == C.INDEX_UNSET || mainMediaSource == null
                || currentConfigIndex < 0 || currentConfigIndex >= playlistItems.size()) {
            return;
        }

        // Both target sets are rebuilt in place, because the preparation policy holds these same
        // objects.
        preloadTargets.clear();
        preloadTargets.addAll(preloadPlanner.plan(
                currentConfigIndex, getPlaylistWindowBefore(), getPlaylistWindowAfter(), wrapPlaylist));
        protectedTargets.clear();
        protectedTargets.addAll(preloadPlanner.protectedTargets(
                currentConfigIndex, getPlaylistWindowBefore(), getPlaylistWindowAfter(), wrapPlaylist));

        final PlaylistItemSlot currentSlot = playlistItems.get(currentConfigIndex);
        // A parked eviction of a slot that is needed again is cancelled, while a requested rebuild
        // is allowed to finish.
        cancelOptionalRelease(currentSlot);
        // The anchor slot is prepared with playback demand, which may exceed the capacity.
        requestSlotPreparation(currentSlot, true);

        // The requested item is needed for playback as well
        final PlaylistItemSlot requestedSlot = findSlot(requestedItemPlay);
        if (requestedSlot != null) {
            cancelOptionalRelease(requestedSlot);
            requestSlotPreparation(requestedSlot, true);
        }

        // Prefetch the preload targets
        for (PlaylistItemSlot slot : new ArrayList<>(preloadTargets)) {
            requestSlotPreparation(slot, false);
        }

        // The access time is refreshed again after the requests, so no eviction in this pass
        // treats the anchor as least recently used.
        currentSlot.updateAccessTime();

        // Evict LRU slots beyond the soft capacity.
        trimLoadedItemsToCapacity();
    }

    private void cancelOptionalRelease(@NonNull final PlaylistItemSlot slot) {
        // Only eviction waits are cancelled; a rebuild requested by refreshItem keeps its pending
        // release.
        if (!slot.isRebuildRequested()) {
            slot.cancelPeriodDrainWait();
        }
    }

    private @Nullable
    PlayerConfig getConfigForWindow(@Nullable final Timeline.Window window) {
        if (window == null) {
            return null;
        }

        // Placeholder windows have no prepared source yet, so they never report a config.
        if (window.isPlaceholder) {
            return null;
        }

        return getConfigForMediaItem(window.mediaItem);
    }

    @Override
    public synchronized int getSize() {
        return playlistItems.size();
    }

    @Override
    protected @Nullable
    DrmConfiguration onCreateRendererContainers(@NonNull PlayerConfig config) {
        // Prefer drm configuration provided by the config.
        DrmConfiguration drmConfiguration = config.drmConfiguration;
        if (drmConfiguration == null) {
            // Use the initial/fallback drm configuration.
            drmConfiguration = initialDrmConfiguration;
            if (drmConfiguration == null) {
                // See if any of our items contains a drm configuration.
                for (PlaylistItemSlot playlistItem : playlistItems) {
                    if (playlistItem.config.drmConfiguration != null) {
                        drmConfiguration = playlistItem.config.drmConfiguration;
                        break;
                    }
                }
            }
        }
        return drmConfiguration;
    }

    public void addItemLoadListener(@NonNull final ItemLoadListener itemLoadListener) {
        // Synchronized on the list itself, which the load and unload notifications also lock.
        synchronized (itemLoadListeners) {
            itemLoadListeners.add(itemLoadListener);
        }
    }

    public void removeItemLoadListener(@NonNull final ItemLoadListener itemLoadListener) {
        synchronized (itemLoadListeners) {
            itemLoadListeners.remove(itemLoadListener);
        }
    }

    /**
     * Releases the media source of a config, leaving it in an unloaded state.
     * <p>
     * This will force the playlist to reload the config media source. This method should be
     * called to refresh ads so they will be re-triggered.
     * </p>
     *
     * @param config the media's config.
     */
    public void refreshItem(@NonNull final PlayerConfig config) {
        // This might be called from another thread, as we are going to replace an item we must synchronize the call
        synchronized (playlistMutex) {
            // Accepts either an internal config or a user config; the user config is translated
            // through userConfigs.
            PlayerConfig refreshedConfig = config;
            int index = indexOfConfig(refreshedConfig);
            if (index == C.INDEX_UNSET) {
                refreshedConfig = getPlayerConfig(config);
                if (refreshedConfig == null) {
                    // Might happen. It is fine, it just won't do anything.
                    return;
                }
            }
            if (mainMediaSource == null) {
                // Might happen. It is fine, it just won't do anything.
                return;
            }
            PlaylistItemSlot slot = findSlot(refreshedConfig);
            if (slot == null) {
                return;
            }

            // Without a player plugin no fresh media source can be created
            if (getPlayerPlugin(refreshedConfig) == null) {
                Log.w(TAG, "Unable to refresh playlist item due to missing media source: " + refreshedConfig.contentUrl);
                return;
            }

            // A load failure belongs to the old source generation and must not suppress the rebuild.
            slot.loadFailureCause = null;

            // A loaded current or requested item must come back immediately, so demand is latched
            // for the release completion to serve.
            if (slot.countsAsLoaded() && (slot == findSlot(getCurrentConfig()) || slot == findSlot(requestedItemPlay))) {
                // The current or requested item must be prepared again once the release completed.
                slot.latchPlaybackWaiting();
            }
            // A release with active periods is parked, and one already in flight only latches a
            // rebuild.
            releaseSlot(slot, RELEASE_REASON_REFRESH);

            // The replan may prepare the slot again at once if it lies inside the window.
            final int anchor = resolvePlanAnchorIndex();
            if (anchor != C.INDEX_UNSET) {
                updateLoadedItems(anchor);
            }
        }
    }

    /**
     * The slot currently owning a content url.
     *
     * @param contentUrl the url to resolve
     * @return the owning slot, or null when none matches
     */
    @VisibleForTesting
    @Nullable PlaylistItemSlot slotForUrl(@NonNull final String contentUrl) {
        // Compares urls with equals and returns the first slot with that url.
        synchronized (playlistMutex) {
            for (final PlaylistItemSlot slot : playlistItems) {
                if (contentUrl.equals(slot.config.contentUrl)) {
                    return slot;
                }
            }
        }
        return null;
    }

    /**
     * Whether a release is pending for the item.
     *
     * @param config the config to inspect
     * @return true when a release is pending for the config
     */
    @VisibleForTesting
    boolean hasPendingRelease(@NonNull final PlayerConfig config) {
        // The pending-release state belongs to the slot, so a removed config reports false.
        synchronized (playlistMutex) {
            final PlaylistItemSlot slot = findSlot(config);
            return slot != null && slot.hasPendingRelease();
        }
    }

    /**
     * Whether the slot waits for its MediaPeriods to drain before it is released.
     *
     * @param config the config to inspect
     * @return true when the slot waits for a period drain
     */
    @VisibleForTesting
    boolean isAwaitingPeriodDrain(@NonNull final PlayerConfig config) {
        synchronized (playlistMutex) {
            final PlaylistItemSlot slot = findSlot(config);
            return slot != null && slot.isAwaitingPeriodDrain();
        }
    }

    /**
     * Whether a rebuild of the item's media source is requested.
     *
     * @param config the config to inspect
     * @return true when a rebuild is requested
     */
    @VisibleForTesting
    boolean isRebuildRequested(@NonNull final PlayerConfig config) {
        synchronized (playlistMutex) {
            final PlaylistItemSlot slot = findSlot(config);
            return slot != null && slot.isRebuildRequested();
        }
    }

    /**
     * Whether playback demand arrived while the item was being released.
     *
     * @param config the config to inspect
     * @return true when playback waits for the pending release
     */
    @VisibleForTesting
    boolean isPlaybackWaitingAfterRelease(@NonNull final PlayerConfig config) {
        synchronized (playlistMutex) {
            final PlaylistItemSlot slot = findSlot(config);
            return slot != null && slot.isPlaybackWaitingAfterRelease();
        }
    }

    /**
     * The explicitly requested item which could not be started yet.
     *
     * @return the requested item, or null
     */
    @VisibleForTesting
    @Nullable PlayerConfig getRequestedItemPlay() {
        // Read under the mutex because the player thread writes this field.
        synchronized (playlistMutex) {
            return requestedItemPlay;
        }
    }

    /**
     * Whether the item's ads are marked as completed.
     *
     * @param config the config to inspect
     * @return true when the item's ads are marked as completed
     */
    @VisibleForTesting
    boolean hasCompletedAds(@NonNull final PlayerConfig config) {
        synchronized (playlistMutex) {
            final PlaylistItemSlot slot = findSlot(config);
            return slot != null && slot.adPlaybackCompleted;
        }
    }

    /**
     * Whether the item's ads source has been refreshed after its ads were completed.
     *
     * @param config the config to inspect
     * @return true when the item was refreshed after completing ad playback
     */
    @VisibleForTesting
    boolean hasRefreshedAds(@NonNull final PlayerConfig config) {
        synchronized (playlistMutex) {
            final PlaylistItemSlot slot = findSlot(config);
            return slot != null && slot.adSourceRefreshed;
        }
    }

    /**
     * The internal composite media source wrapper.
     *
     * @return the composite media source wrapper, or null before it is created
     */
    @VisibleForTesting
    @Nullable CompositeMediaSourceWrapper getMainMediaSource() {
        return mainMediaSource;
    }

    /**
     * The slot at a playlist index.
     *
     * @param index the playlist index to resolve
     * @return the slot at that index, or null when out of range
     */
    @VisibleForTesting
    @Nullable PlaylistItemSlot slotAt(final int index) {
        synchronized (playlistMutex) {
            return index >= 0 && index < playlistItems.size() ? playlistItems.get(index) : null;
        }
    }

    /**
     * A snapshot of the slots currently planned for preloading.
     *
     * @return snapshot of the preload targets
     */
    @VisibleForTesting
    @NonNull Set<PlaylistItemSlot> getPreloadTargets() {
        synchronized (playlistMutex) {
            // A copy keeps its playlist order and is not affected by later replans.
            return new LinkedHashSet<PlaylistItemSlot>(preloadTargets);
        }
    }

    /**
     * Reports a load error for a slot as a failing source would.
     *
     * @param slot the slot which failed to load
     * @param cause the reported failure
     */
    @VisibleForTesting
    void reportItemLoadError(@NonNull final PlaylistItemSlot slot, @NonNull final Throwable cause) {
        // Uses the same path as a real source failure: the slot's current index and the
        // pending-request check decide between fatal and warning.
        synchronized (playlistMutex) {
            final int index = playlistItems.indexOf(slot);
            handleItemLoadError(slot, index, cause);
        }
    }

    /**
     * Called whenever an item becomes unloaded
     *
     * @param playerConfig the config which becomes unloaded
     */
    @CallSuper
    protected void onItemUnloaded(@NonNull final PlayerConfig playerConfig) {
        // Listeners run with the list's monitor held. In the release-completion path they also run
        // under playlistMutex, so their code may change the playlist, which callers check for
        // afterwards.
        synchronized (itemLoadListeners) {
            for (ItemLoadListener itemLoadListener : new ArrayList<>(itemLoadListeners)) {
                itemLoadListener.onItemUnload(playerConfig);
            }
        }
    }

    @Override
    protected int getControllerRegisterViewType() {
        // The same view type markSlotPreparing uses for its registration.
        return 3;
    }

    /**
     * Called when a playlist item starts loading.
     *
     * @param playerConfig the config of the loaded item
     */
    @CallSuper
    protected void onItemLoaded(final @NonNull PlayerConfig playerConfig) {
        // Fired from markSlotPreparing, once per load cycle, with the internal config.
        synchronized (itemLoadListeners) {
            for (ItemLoadListener itemLoadListener : new ArrayList<>(itemLoadListeners)) {
                itemLoadListener.onItemLoad(playerConfig);
            }
        }
    }

    private void handleItemLoadError(@NonNull final PlaylistItemSlot slot, final int index,
            @NonNull final Throwable error) {
        // The stored cause makes later preparation and play requests fail at once until
        // refreshItem clears it; onPlayerErrorInternal also matches player errors against it.
        slot.loadFailureCause = error;
        final PlayerConfig userConfig = slot.config;
        // A failure of the pending item ends the pending request and is fatal; a failure of any
        // other item is only a warning.
        if (requestedItemPlay == userConfig) {
            // User requested item cannot be prepared or played
            requestedItemPlay = null;
            reportFatalItemTransition(userConfig, index, error);
        } else {
            // A prefetched item failed; report a non-fatal error.
            reportPrefetchWarning(userConfig, index, error);
        }
    }

    private void reportFatalItemTransition(@NonNull final PlayerConfig userConfig, final int index,
            @NonNull final Throwable error) {
        // Goes through onFatalPlayerException, unlike warnings, which only reach player listeners.
        onFatalPlayerException(BranovexPlayerException.createError(
                2,
                "Cannot transition to playlist item", createItemLoadException(userConfig, index, error)));
    }

    private void reportPrefetchWarning(@NonNull final PlayerConfig userConfig, final int index,
            @NonNull final Throwable error) {
        // Non-fatal; the player keeps playing the current item.
        playerListeners.fireError(BranovexPlayerException.createError(
                1,
                "Playlist item prefetch failed", createItemLoadException(userConfig, index, error)));
    }

    private @NonNull
    PlaylistException createItemLoadException(@NonNull final PlayerConfig userConfig, final int index,
            @NonNull final Throwable error) {
        // The exception carries the user config, the failed index, the current index and a
        // snapshot of the internal configs.
        return PlaylistException.create(getConfigForUser(userConfig), index, currentConfigIndex,
                copyInternalConfigs(), error);
    }

    /**
     * Reports the stored error of a slot backed by an ErrorMediaSource.
     *
     * @param slot the slot to check
     * @param index the slot's current playlist index
     * @return true when the slot is backed by an ErrorMediaSource and its error was handled
     */
    private boolean handleErrorMediaSource(@NonNull final PlaylistItemSlot slot, final int index) {
        // The synchronous counterpart of failKnownErrorSource, used when a play request reaches an
        // error source.
        final MediaSource mediaSource = slot.contentMediaSource;
        if (!(mediaSource instanceof ErrorMediaSource)) {
            return false;
        }
        handleItemLoadError(slot, index, ((ErrorMediaSource) mediaSource).getError());
        return true;
    }

    /**
     * Plays the item at the specified index.
     *
     * @param index    the index of the item to play
     * @param position the position in milliseconds, {@link C#TIME_UNSET} for the default position or
     *                 {@link Long#MIN_VALUE} for the end of the item
     * @return true if playback of the item was started or requested
     */
    private boolean playItemInternal(final int index, final long position) {
        // The whole selection runs under the mutex. A request either seeks now or is parked in
        // requestedItemPlay, to be completed by maybeReportWindowChange once the slot is prepared
        // and the timeline is aligned.
        synchronized (playlistMutex) {
            Log.d(TAG, "PlayItemInternal " + getIdHashCode());
            final ExoPlayer player = getPlayer();
            if (player == null) {
                return false;
            }

            if (mainMediaSource == null) {
                return false;
            }

            if (index < 0 || index >= playlistItems.size()) {
                Log.w(TAG, "Cannot play playlist item " + index + ": the playlist holds "
                        + playlistItems.size() + " items");
                return false;
            }

            // Items which are not ready yet are stored as requested item and started once they are loaded
            PlaylistItemSlot slotToPlay = playlistItems.get(index);
            PlayerConfig playerConfig = slotToPlay.config;
            // A stored failure makes the request fatal again, without any retry.
            if (slotToPlay.hasLoadFailure()) {
                reportFatalItemTransition(playerConfig, index, slotToPlay.loadFailureCause);
                return false;
            }

            // Bandwidth, ABR, buffer, network and audio focus settings are applied even when the
            // request is parked.
            configurePlayerForConfig(playerConfig);

            if (playerConfig.contentUrl.startsWith("fake")) {
                currentConfigIndex = indexOfConfig(playerConfig);
            }

            // An unprepared item is parked; the replan at the end prepares it with playback demand
            // because the index is used as its anchor.
            if (slotToPlay.preparationState != PlaylistItemSlot.PreparationState.PREPARING
                    && slotToPlay.preparationState != PlaylistItemSlot.PreparationState.PREPARED) {
                // The item is started once it is prepared
                requestedItemPlay = playerConfig;
            } else {
                // An error source is reported at once instead of being seeked to.
                if (handleErrorMediaSource(slotToPlay, index)) {
                    return false;
                }
                if (slotToPlay.preparationState == PlaylistItemSlot.PreparationState.PREPARING) {
                    // The item is started once it finished preparing
                    requestedItemPlay = playerConfig;
                    return true;
                }

                Timeline currentTimeline = player.getCurrentTimeline();
                // An empty timeline cannot be seeked into.
                if (currentTimeline.isEmpty()) {
                    // This will be set to actual item after player fires onTimelineChanged
                    requestedItemPlay = playerConfig;
                    return true;
                }

                if (!isTimelineAlignedWithSources()) {
                    // The timeline does not reflect the playlist yet; keep the pending selection.
                    requestedItemPlay = playerConfig;
                    return true;
                }

                final WindowSelection target = findWindowFor(playerConfig, currentTimeline);
                if (!target.selectable) {
                    // The window cannot be seeked to yet; keep the pending selection.
                    requestedItemPlay = playerConfig;
                    return true;
                }
                // A re-selection of the current item seeks without marking an explicit seek
                // target.
                final boolean changingItem = index != currentConfigIndex;
                final boolean shouldSetFakeMediaSource = playerConfig.adRequest != null || playerConfig.adSchedule != null;
                final MediaSource mediaSource = getContentMediaSource(playerConfig);

                // A preloaded ad-backed item that is navigated to is rebuilt so its ads run again;
                // the request stays parked until the rebuilt source is prepared.
                if (changingItem && shouldSetFakeMediaSource && mediaSource instanceof AdsMediaSource) {
                    // A preloaded ad-backed item is refreshed when it is explicitly navigated to.
                    Log.d(TAG, "playItemInternal: requesting refresh for loaded ad-backed target item before seek"
                            + ", contentUrl=" + playerConfig.contentUrl);
                    slotToPlay.adPlaybackCompleted = true;
                    slotToPlay.adSourceRefreshed = false;
                    requestedItemPlay = playerConfig;
                    maybeRefreshAdItem(playerConfig);
                    return true;
                }

                long realPosition = position;
                // Example: Long.MIN_VALUE with a window lasting 60,000,000 µs seeks to 60000 ms,
                // the item's end.
                if (position == Long.MIN_VALUE) {
                    realPosition = C.usToMs(target.durationUs);
                } else if (realPosition != C.TIME_UNSET) {
                    // Window can have 'start time' > 0 which must be zeroed
                    realPosition -= C.usToMs(target.positionInFirstPeriodUs);
                }

                requestedItemPlay = null;
                // Marks the target so that item changes reported on the way there are not
                // forwarded until the target is reached.
                explicitSeekTargetConfig = changingItem ? playerConfig : null;
                try {
                    player.seekTo(target.windowIndex, realPosition);
                } catch (IllegalSeekPositionException e) {
                    // A rejected seek leaves no target pending, so later reports are not held
                    // back.
                    explicitSeekTargetConfig = null;
                    Log.w(TAG, "Invalid index to start playing from: " + target.windowIndex
                            + ", position ms = " + realPosition);
                    return false;
                }
            }

            // The target index becomes the planning anchor even before it is established as
            // current.
            updateLoadedItems(index);
            return true;
        }
    }

    /**
     * Called when a media period was prepared; resets the bandwidth estimate according to the bandwidth reset mode.
     *
     * @param mediaPeriod    The media period which was prepared.
     * @param trackSelection The enabled {@link ExoTrackSelection}s.
     */
    @Override
    protected void onPeriodPreparedInternal(@NonNull final Object mediaPeriod, @NonNull final ExoTrackSelection[] trackSelection) {
        super.onPeriodPreparedInternal(mediaPeriod, trackSelection);

        // Before the first ready state every prepared period resets the estimate, if resetting on
        // open is enabled.
        if (!achievedReadyState && resetBandwidthOnOpen()) {
            // Before the first ready state the estimate belongs to the opening phase.
            resetBandwidthEstimation();
        } else if (resetBandwidthOnImplicitChange()) {
            // Periods of the current item do not reset the estimate, while a period prefetched for
            // the next item does.
            final PlayerConfig newConfig = getPlayerConfigInternal(mediaPeriod);
            // Only periods of another item than the current one reset the estimate.
            if (newConfig != null && getCurrentConfig() != newConfig) {
                resetBandwidthEstimation();
            }
        }
    }

    private void configurePlayerForConfig(@NonNull final PlayerConfig configToPlay) {
        // Explicit navigation resets the estimate before the new item's ABR settings are applied.
        if (resetBandwidthOnExplicitChange()) {
            resetBandwidthEstimation();
        }

        setAbrConfiguration(configToPlay.abrConfiguration);
        setBufferConfiguration(configToPlay.bufferConfiguration);
        setNetworkConfiguration(configToPlay.networkConfiguration);
        applyAudioFocusConfiguration(configToPlay);
    }

    private boolean isTimelineAlignedWithSources() {
        final ExoPlayer player = getPlayer();
        // Without a player there is nothing to compare, so the timeline counts as aligned.
        if (player == null) {
            return true;
        }

        final Timeline timeline = player.getCurrentTimeline();
        // An empty playlist is aligned only if the timeline is also empty, and the wrapper, if it
        // exists, has no children.
        if (playlistItems.isEmpty()) {
            return mainMediaSource == null
                    ? timeline.isEmpty()
                    : mainMediaSource.getSize() == 0 && timeline.isEmpty();
        }

        if (mainMediaSource == null || mainMediaSource.getSize() == 0 || timeline.isEmpty()) {
            return false;
        }

        // The window count must equal both the wrapper's child count and the slot count.
        if (timeline.getWindowCount() != mainMediaSource.getSize()
                || timeline.getWindowCount() != playlistItems.size()) {
            return false;
        }

        Timeline.Window timelineWindow = new Timeline.Window();
        for (int i = 0; i < timeline.getWindowCount(); i++) {
            timeline.getWindow(i, timelineWindow);
            // Placeholder and tagless windows are skipped; a mismatch can only be seen on windows
            // with a real config.
            if (timelineWindow.isPlaceholder) {
                continue;
            }

            final PlayerConfig windowConfig = getConfigForMediaItem(timelineWindow.mediaItem);
            if (windowConfig == null) {
                continue;
            }

            // Window i must carry slot i's internal config, and the wrapper's child i must carry
            // it too.
            if (playlistItems.get(i).config != windowConfig) {
                return false;
            }

            if (getConfigForMediaSource(mainMediaSource.getMediaSource(i)) != windowConfig) {
                return false;
            }
        }

        return true;
    }

    private static @Nullable
    PlayerConfig getConfigForMediaSource(@Nullable MediaSource mediaSource) {
        // Reads the config from the source's media item tag; a null source gives null.
        return mediaSource == null ? null : getConfigForMediaItem(mediaSource.getMediaItem());
    }

    private static @Nullable
    PlayerConfig getConfigForMediaItem(@NonNull MediaItem mediaItem) {
        // Each missing piece is logged separately and gives null instead of a cast failure.
        if (mediaItem.localConfiguration == null) {
            Log.e(TAG, "Can not get PlayerConfig from MediaItem: localConfiguration is null");
            return null;
        } else if (mediaItem.localConfiguration.tag == null) {
            Log.e(TAG, "Can not get PlayerConfig from MediaItem: tag is null");
            return null;
        } else if (!(mediaItem.localConfiguration.tag instanceof PlayerConfig)) {
            Log.e(TAG, "Can not get PlayerConfig from MediaItem: tag is not PlayerConfig");
            return null;
        }
        return (PlayerConfig) mediaItem.localConfiguration.tag;
    }

    private @Nullable
    PlayerConfig getConfigForUser(@Nullable PlayerConfig config) {
        // Maps an internal config back to the user config passed to open() or addItem, or null for
        // configs no slot owns.
        PlaylistItemSlot slot = findSlot(config);
        return slot != null ? slot.userConfig : null;
    }
}
