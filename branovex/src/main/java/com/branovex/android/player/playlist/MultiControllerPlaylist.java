/*
 * A playlist that plays each item on its own PlayerController from a pool, so the next items are
 * opened (paused, and optionally with video rendering off) while the current one plays and start
 * without delay. Playing an item hands its controller to the player view, starts it and tells the
 * listeners; the controllers of items that left the preload window are released for reuse. When
 * an item ends, the next one plays; after the last, the listeners hear that the playlist ended.
 * Preloaded controllers take no audio focus and, if asked, report no analytics until their item
 * is played. Call the methods on the main thread.
 */
package com.branovex.android.player.playlist;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsSession;
import com.branovex.android.player.IPlayerView;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.Playlist;
import com.branovex.logutils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A {@link Playlist} that preloads its items on several {@link PlayerController}s.
 */
public class MultiControllerPlaylist implements Playlist {

    private static final String TAG = "MultiControllerPlaylist";

    /**
     * Receives the playlist's events. Every method does nothing unless overridden.
     */
    public interface PlaylistListener {

        /**
         * The item now plays on the given controller.
         */
        default void onItemChange(@NonNull PlayerConfig config, @NonNull PlayerController controller) {
        }

        /**
         * The item played to its end on the given controller.
         */
        default void onItemEnded(@NonNull PlayerConfig config, @NonNull PlayerController controller) {
        }

        /**
         * The last item ended.
         */
        default void onPlaylistEnded() {
        }
    }

    @NonNull
    private final IPlayerView playerView;
    /**
     * How many items after the current one are kept loaded.
     */
    private final int preloadCount;
    private final boolean justEnableAnalyticsForCurrentItem;
    @NonNull
    private final ControllerPool pool;
    @NonNull
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    @NonNull
    private final List<PlayerConfig> playlist = new ArrayList<>();
    @NonNull
    private final List<PlaylistListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The current item and the items preloaded after it; the pool keeps these loaded. Held here
     * because the pool refers to this provider only weakly.
     */
    @NonNull
    private final LoadedConfigsProvider loadedConfigsProvider = this::getLoadedConfigs;
    private int currentIndex = -1;
    @Nullable
    private ControllerHolder currentHolder;

    /**
     * Listener given to the holders: forwards item ends and moves on to the next item.
     */
    private final PlaylistListener holderListener = new PlaylistListener() {
        @Override
        public void onItemEnded(@NonNull final PlayerConfig config, @NonNull final PlayerController controller) {
            mainHandler.post(() -> onHolderItemEnded(config, controller));
        }
    };

    /**
     * @param context                           the context the controllers are made with.
     * @param playerView                        the view that shows the current item.
     * @param numControllers                    the number of controllers, at least 1; all but one
     *                                          preload the next items.
     * @param backgroundPlayback                whether preloaded items render no video until they
     *                                          are played.
     * @param justEnableAnalyticsForCurrentItem whether only the current item reports analytics.
     * @param listener                          an optional listener.
     */
    public MultiControllerPlaylist(@NonNull Context context, @NonNull IPlayerView playerView, int numControllers,
                                   boolean backgroundPlayback, boolean justEnableAnalyticsForCurrentItem,
                                   @Nullable PlaylistListener listener) {
        if (numControllers < 1) {
            throw new IllegalArgumentException("At least one player controller is needed: " + numControllers);
        }
        this.playerView = playerView;
        this.preloadCount = numControllers - 1;
        this.justEnableAnalyticsForCurrentItem = justEnableAnalyticsForCurrentItem;
        if (listener != null) {
            listeners.add(listener);
        }
        this.pool = new ControllerPool(numControllers, loadedConfigsProvider, context, holderListener, null,
                backgroundPlayback, justEnableAnalyticsForCurrentItem);
    }

    public void addPlaylistListener(@NonNull PlaylistListener listener) {
        listeners.add(listener);
    }

    public void removePlaylistListener(@NonNull PlaylistListener listener) {
        listeners.remove(listener);
    }

    /**
     * The controller of the current item, or null when nothing plays.
     */
    @Nullable
    public PlayerController getCurrentController() {
        final ControllerHolder holder = currentHolder;
        return holder != null ? holder.get() : null;
    }

    @Override
    public void open(@NonNull Parcelable... playerConfigs) {
        open(0, Arrays.asList(playerConfigs));
    }

    @Override
    public void open(int startIndex, @NonNull Parcelable... playerConfigs) {
        open(startIndex, Arrays.asList(playerConfigs));
    }

    @Override
    public void open(@NonNull List<? extends Parcelable> playerConfigs) {
        open(0, playerConfigs);
    }

    /**
     * Replaces the list and plays the item at the start index.
     *
     * @throws IllegalArgumentException for an empty list, a start index outside it, or an entry
     *                                  that is neither a PlayerConfig nor a Bundle.
     */
    @Override
    public void open(int startIndex, @NonNull List<? extends Parcelable> playerConfigs) {
        if (playerConfigs.isEmpty()) {
            throw new IllegalArgumentException("Open list must not be empty");
        }
        if (startIndex < 0 || startIndex >= playerConfigs.size()) {
            throw new IllegalArgumentException("Invalid start index : " + startIndex);
        }
        final List<PlayerConfig> configs = new ArrayList<>(playerConfigs.size());
        for (Parcelable parcelable : playerConfigs) {
            configs.add(toPlayerConfig(parcelable));
        }
        for (ControllerHolder holder : pool.holders()) {
            if (holder.loadedConfig != null) {
                holder.release();
            }
        }
        playlist.clear();
        playlist.addAll(configs);
        currentIndex = -1;
        currentHolder = null;
        playItem(startIndex);
    }

    @NonNull
    private static PlayerConfig toPlayerConfig(@Nullable Parcelable parcelable) {
        if (parcelable instanceof Bundle) {
            return new PlayerConfig.Builder((Bundle) parcelable).get();
        } else if (parcelable instanceof PlayerConfig) {
            return (PlayerConfig) parcelable;
        }
        throw new IllegalArgumentException("Expected a List of either Bundles or PlayerConfigs");
    }

    @Override
    public void addItem(@NonNull PlayerConfig playerConfig) {
        addItem(playlist.size(), playerConfig);
    }

    @Override
    public void addItem(int index, @NonNull PlayerConfig playerConfig) {
        if (indexOf(playerConfig) >= 0) {
            throw new UnsupportedOperationException("Cannot insert the same instance twice in the playlist");
        }
        playlist.add(index, playerConfig);
        if (currentIndex >= 0 && index <= currentIndex) {
            currentIndex++;
        }
        updatePreloads();
    }

    /**
     * Removing the current item plays the item that takes its place, if any.
     */
    @Override
    public void removeItem(@NonNull PlayerConfig playerConfig) {
        final int index = indexOf(playerConfig);
        if (index < 0) {
            return;
        }
        playlist.remove(index);
        if (index < currentIndex) {
            currentIndex--;
        } else if (index == currentIndex) {
            final ControllerHolder holder = currentHolder;
            currentHolder = null;
            currentIndex = -1;
            if (holder != null) {
                holder.release();
            }
            if (!playlist.isEmpty()) {
                playItem(Math.min(index, playlist.size() - 1));
                return;
            }
        }
        updatePreloads();
    }

    @Override
    public void swap(@NonNull PlayerConfig playerConfig1, @NonNull PlayerConfig playerConfig2) {
        final int index1 = indexOf(playerConfig1);
        final int index2 = indexOf(playerConfig2);
        if (index1 < 0 || index2 < 0) {
            return;
        }
        Collections.swap(playlist, index1, index2);
        if (currentIndex == index1) {
            currentIndex = index2;
        } else if (currentIndex == index2) {
            currentIndex = index1;
        }
        updatePreloads();
    }

    @Nullable
    @Override
    public PlayerConfig getCurrentItem() {
        return currentIndex >= 0 && currentIndex < playlist.size() ? playlist.get(currentIndex) : null;
    }

    @Override
    public int getCurrentItemIndex() {
        return currentIndex;
    }

    @NonNull
    @Override
    public List<PlayerConfig> getPlaylist() {
        return Collections.unmodifiableList(new ArrayList<>(playlist));
    }

    @Override
    public int getSize() {
        return playlist.size();
    }

    @Nullable
    @Override
    public PlayerConfig nextItem() {
        return currentIndex + 1 < playlist.size() ? playItem(currentIndex + 1) : null;
    }

    @Nullable
    @Override
    public PlayerConfig previousItem() {
        return currentIndex > 0 ? playItem(currentIndex - 1) : null;
    }

    /**
     * Plays the item on its preloaded controller, or loads it first; then preloads the items
     * after it.
     */
    @Nullable
    @Override
    public PlayerConfig playItem(int itemIndex) {
        if (itemIndex < 0 || itemIndex >= playlist.size()) {
            return null;
        }
        final PlayerConfig config = playlist.get(itemIndex);
        final ControllerHolder previous = currentHolder;
        final int previousIndex = currentIndex;
        // The new item's controller must not be the one reclaimed while the current one is still
        // kept, so the current item is dropped from the loaded set first.
        currentIndex = itemIndex;
        currentHolder = null;
        ControllerHolder holder = pool.getControllerForConfig(config);
        if (holder == null) {
            holder = pool.prepareController(config, previous);
        }
        if (holder == null || holder.get() == null) {
            Log.w(TAG, "No controller available for " + config.contentUrl);
            currentIndex = previousIndex;
            currentHolder = previous;
            return null;
        }
        activate(holder, previous);
        updatePreloads();
        for (PlaylistListener listener : listeners) {
            listener.onItemChange(config, holder.get());
        }
        return config;
    }

    private void activate(@NonNull ControllerHolder holder, @Nullable ControllerHolder previous) {
        final PlayerController controller = holder.get();
        if (previous != null && previous != holder) {
            final PlayerController previousController = previous.get();
            if (previousController != null) {
                previousController.pause();
                previousController.setAudioFocusActive(false);
                disableAnalytics(previousController);
            }
        }
        currentHolder = holder;
        holder.activate();
        controller.setAudioFocusActive(true);
        if (justEnableAnalyticsForCurrentItem) {
            final AnalyticsSession session = controller.getAnalyticsSession();
            if (session != null) {
                session.setEnabled(true);
            }
        }
        playerView.setPlayerController(controller);
        controller.play();
    }

    private void disableAnalytics(@NonNull PlayerController controller) {
        if (justEnableAnalyticsForCurrentItem) {
            final AnalyticsSession session = controller.getAnalyticsSession();
            if (session != null) {
                session.setEnabled(false);
            }
        }
    }

    /**
     * Loads the items of the preload window and releases the controllers of all others.
     */
    private void updatePreloads() {
        final List<PlayerConfig> keep = getLoadedConfigs();
        if (keep.isEmpty()) {
            return;
        }
        final List<Integer> range = new ArrayList<>();
        for (int i = 1; i < keep.size(); i++) {
            range.add(i);
        }
        pool.prepareControllers(keep, range, currentHolder);
    }

    /**
     * The current item followed by the items preloaded after it.
     */
    @NonNull
    private List<PlayerConfig> getLoadedConfigs() {
        final List<PlayerConfig> keep = new ArrayList<>();
        if (currentIndex >= 0 && currentIndex < playlist.size()) {
            for (int i = currentIndex; i < playlist.size() && i <= currentIndex + preloadCount; i++) {
                keep.add(playlist.get(i));
            }
        }
        return keep;
    }

    private void onHolderItemEnded(@NonNull PlayerConfig config, @NonNull PlayerController controller) {
        for (PlaylistListener listener : listeners) {
            listener.onItemEnded(config, controller);
        }
        if (config != getCurrentItem()) {
            return;
        }
        if (nextItem() == null) {
            for (PlaylistListener listener : listeners) {
                listener.onPlaylistEnded();
            }
        }
    }

    private int indexOf(@NonNull PlayerConfig playerConfig) {
        for (int i = 0; i < playlist.size(); i++) {
            if (playlist.get(i) == playerConfig) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Ends every controller of the playlist and detaches the view.
     */
    public void destroy() {
        currentHolder = null;
        currentIndex = -1;
        playlist.clear();
        playerView.setPlayerController(null);
        pool.destroyAll();
    }
}
