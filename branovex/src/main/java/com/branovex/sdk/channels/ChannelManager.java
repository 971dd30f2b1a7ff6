package com.branovex.sdk.channels;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerListener;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.logutils.Log;
import com.branovex.media3.exoplayer.source.BehindLiveWindowException;

import java.util.LinkedList;
import java.util.List;

public class ChannelManager {
    private final static String TAG = "ChannelManager";

    @NonNull
    private final PlayerView playerView;
    @Nullable
    private Listener listener;

    class ChannelController {
        int channelIndex;
        final PlayerController playerController;

        private final PlayerListener playerListener = new AbstractPlayerListener() {
            @Override
            public void onError(@NonNull BranovexPlayerException error) {
                if (error.getType() == 11) {
                    // Check if we have behind live edge
                    if (error.getCause() != null
                            && error.getCause().getCause() != null
                            && error.getCause().getCause() instanceof BehindLiveWindowException) {
                        Log.w(TAG, "Behind live edge. Restarting channel to get to live edge");
                        // Re-open the channel to get back to the live edge
                        ChannelController.this.playerController.release();
                        openBundle(channelIndex);
                    }
                }
            }
        };

        ChannelController(PlayerController playerController) {
            this.playerController = playerController;
            if (this.playerController != null) {
                this.playerController.addPlayerListener(playerListener);
            }
            channelIndex = -1;
        }

        void resetTo(int index) {
            index = toRealIndex(index);
            if (index < 0 || index >= channelConfigurations.size()) {
                throw new IllegalArgumentException("Channel index " + index + " out of bounds (" + channelConfigurations.size() + " channels available) ");
            }
            if (channelIndex == index) {
                return;
            }
            if (playerController != null) {
                playerController.release();
                Log.i(TAG, "Start caching channel " + index);
                playerController.setVolume(0.0F);
                openBundle(index);
            }
            channelIndex = index;
        }

        private void openBundle(int index) {
            try {
                Bundle bundle = channelConfigurations.get(index);
                this.playerController.open(bundle);
            } catch (Exception e) {
                Log.e(TAG, "Error while opening channel configuration bundle: " + e.getMessage());
            }
        }

        boolean matches(int actualMaxIdx) {
            return channelIndex >= 0 && actualMaxIdx == channelIndex;
        }
    }

    /**
     * Notified when the {@link PlayerController} for a channel gets attached to the {@link PlayerView}
     * and when it gets detached again.
     */
    public interface Listener {
        /**
         * The controller has been attached to the player.
         *
         * @param channelIndex       the index of the channel to which the controller belongs
         * @param playerController   the player controller
         */
        void onControllerAttached(int channelIndex, @NonNull PlayerController playerController);

        /**
         * The controller has been detached from the player.
         *
         * @param channelIndex       the index of the channel to which the controller belongs
         * @param playerController   the player controller
         */
        void onControllerDetached(int channelIndex, @NonNull PlayerController playerController);
    }

    private int currentChannelIndex = -1;
    private final int numChannels;
    private final int cacheSize;

    protected final LinkedList<ChannelController> controllerCache;

    private List<Bundle> channelConfigurations;

    /**
     * Instantiates a channel manager with the specified channel configurations.
     * Use {@link #selectChannel(int)} to switch to a specified channel.
     * <p>
     * The specified player view will be used to attach a {@link PlayerController} configured
     * for use in a channel.
     *
     * @param channelConfigurations   a list of {@link Bundle}s containing channel configurations
     * @param playerView              the {@link PlayerView} to which the controller will be connected. This {@link PlayerView} has to be used for displaying the channel
     * @param cacheSize               number of channels to keep pre-loaded on each side of the selected channel
     */
    public ChannelManager(@NonNull List<Bundle> channelConfigurations,
                          @NonNull PlayerView playerView, int cacheSize) {
        this.playerView = playerView;
        this.cacheSize = 2 * cacheSize + 1;
        this.controllerCache = new LinkedList<>();
        this.channelConfigurations = channelConfigurations;
        for (int i = 0; i < this.cacheSize; i++) {
            controllerCache.add(createChannelController(playerView));
        }
        numChannels = channelConfigurations.size();
    }

    /**
     * Sets a listener that will be notified when the {@link PlayerController} for a channel gets attached
     * to the {@link PlayerView} and when it gets detached again.
     *
     * @param listener    the listener to set, or {@code null} to remove an existing listener
     */
    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    /**
     * Gets the currently active channel index
     *
     * @return    channel index, or -1 if no channel is active
     */
    public int getCurrentChannelIndex() {
        return currentChannelIndex;
    }

    private int toRealIndex(int i) {
        if (i < 0) {
            i = numChannels + i;
        } else if (i >= numChannels) {
            i = i - numChannels;
        }
        return i;
    }

    private boolean isCached(int index, int minCached, int maxCached) {
        if (minCached < 0 || maxCached < 0) {
            return false;
        }
        boolean flippedAround = maxCached >= numChannels;
        return index >= minCached && index <= maxCached ||
                (flippedAround && index <= (maxCached - numChannels));
    }

    /**
     * Selects and switches to the specified channel.
     * <p>
     * The player controller of the channel will be attached to the {@link PlayerView} and the
     * listener notified.
     * The player for the previous channel, if present, will be muted and moved to the background.
     * <p>
     * A cache of channels will be kept. This cache will be updated to pre-load the channels around
     * the one that was selected.
     *
     * @param index the channel index, between {@code 0} and the number of channels
     *              specified in the constructor minus one
     */
    public void selectChannel(int index) {
        if (channelConfigurations == null) {
            throw new IllegalStateException("No channels configured");
        }
        if (index < 0 || index >= numChannels) {
            throw new IllegalArgumentException("Channel index " + index + " out of bounds ("
                    + numChannels + " channels available) ");
        }
        Log.i(TAG, "Switching to channel " + index);
        if (currentChannelIndex >= 0) {
            int previousChannel = currentChannelIndex;
            controllerToBackground(previousChannel, getControllerFromCache(previousChannel));
        }

        PlayerController nextController = null;
        int minCached = controllerCache.peekFirst().channelIndex;
        int maxCached = minCached + this.cacheSize - 1;

        boolean isCached = isCached(index, minCached, maxCached);
        if (isCached(toRealIndex(index - this.cacheSize / 2), minCached, maxCached)) {
            int minIdx = index - this.cacheSize / 2;
            int actualMinIdx = toRealIndex(minIdx);
            int idx = actualMinIdx;
            // If currently in the cache take the next cache slot
            if (isCached || isCached(actualMinIdx, minCached, maxCached)) {
                idx = controllerCache.peekLast().channelIndex + 1;
            }
            while (!controllerCache.peekFirst().matches(actualMinIdx)) {
                ChannelController pc = controllerCache.pollFirst();
                pc.resetTo(idx);
                idx = idx + 1;
                controllerCache.addLast(pc);
                if (pc.channelIndex == index) {
                    nextController = pc.playerController;
                }
            }
        } else {
            int maxIdx = index + this.cacheSize / 2;
            int actualMaxIdx = toRealIndex(maxIdx);
            int idx = actualMaxIdx;
            if (isCached || isCached(actualMaxIdx, minCached, maxCached)) {
                // If object is in the cache, take the previous slot
                idx = minCached - 1;
            }
            while (!controllerCache.peekLast().matches(actualMaxIdx)) {
                ChannelController pc = controllerCache.pollLast();
                pc.resetTo(idx);
                idx = idx - 1;
                controllerCache.addFirst(pc);
                if (pc.channelIndex == index) {
                    nextController = pc.playerController;
                }
            }
        }

        if (nextController == null) {
            nextController = getControllerFromCache(index);
        }
        controllerToForeground(index, nextController);
        currentChannelIndex = index;
    }

    @NonNull
    private PlayerController getControllerFromCache(int index) {
        for (ChannelController channelController : controllerCache) {
            if (channelController.channelIndex == index) {
                return channelController.playerController;
            }
        }
        throw new NullPointerException("Controller for index " + index + " not found!");
    }

    private void controllerToForeground(int index, PlayerController playerController) {
        if (playerView == null) {
            return;
        }
        if (playerController != null) {
            playerView.setPlayerController(playerController);
            // Reset the surface so the attached controller renders to it
            playerView.removeSurface();
            playerView.prepareSurface();
            playerController.setVolume(1.0F);
            if (listener != null) {
                listener.onControllerAttached(index, playerController);
            }
        }
    }

    private void controllerToBackground(int index, PlayerController playerController) {
        if (playerController == null) {
            return;
        }
        if (playerView.getPlayerController() == playerController) {
            playerView.removeSurface();
        }

        playerController.setVolume(0.0F);
        // Switch to the last listed video quality to preserve resources
        List<VideoTrackQuality> videoQualities = playerController.getVideoQualities();
        if (videoQualities != null && !videoQualities.isEmpty()) {
            playerController.setVideoQuality(videoQualities.get(videoQualities.size() - 1));
        }
        if (listener != null) {
            listener.onControllerDetached(index, playerController);
        }
    }

    @SuppressWarnings("unused")
    private void disposeController(int channelIndex, PlayerController playerController) {
        Log.i(TAG, "Disposing channel controller " + channelIndex);
        playerController.destroy();
    }

    @NonNull
    protected ChannelController createChannelController(@NonNull PlayerView playerView) {
        return new ChannelController(new PlayerController(playerView.getContext()));
    }
}
