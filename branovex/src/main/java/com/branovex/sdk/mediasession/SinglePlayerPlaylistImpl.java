/*
 * Adapts a SingleControllerPlaylist to the Player base class's playlist operations by forwarding
 * each call to the wrapped player from getPlayer(). Playlist edits, navigation and index queries
 * go straight to that player, and the boolean results report whether it acted.
 */
package com.branovex.sdk.mediasession;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.SingleControllerPlaylist;

import java.util.List;

final class SinglePlayerPlaylistImpl extends Player<SingleControllerPlaylist> {
    SinglePlayerPlaylistImpl(@NonNull SingleControllerPlaylist player) {
        super(player);
    }

    @Override
    public void addPlaylistListener(@NonNull SingleControllerPlaylist.PlaylistListener playlistListener) {
        getPlayer().addPlaylistListener(playlistListener);
    }

    @Override
    public void removePlaylistListener(@NonNull SingleControllerPlaylist.PlaylistListener playlistListener) {
        getPlayer().removePlaylistListener(playlistListener);
    }

    @NonNull
    @Override
    public List<PlayerConfig> getPlaylistConfigs() {
        return getPlayer().getPlaylist();
    }

    @Override
    public int getCurrentItemIndex() {
        int index = getPlayer().getCurrentItemIndex();
        return index != -1 ? index : -1;
    }

    @Override
    public boolean open(@NonNull List<PlayerConfig> playerConfigs) {
        // An empty list is rejected with false and never reaches the player, so the current
        // playlist stays as it was.
        if (playerConfigs.isEmpty()) {
            return false;
        } else {
            getPlayer().open(playerConfigs);
            return true;
        }
    }

    @Override
    public boolean addPlaylistItem(int index, @NonNull PlayerConfig item) {
        // Returns true whenever addItem returns normally; nothing here checks where the item
        // landed.
        getPlayer().addItem(index, item);
        return true;
    }

    @Override
    public boolean removePlaylistItem(int index) {
        final List<PlayerConfig> player = getPlayer().getPlaylist();
        // The item is found in the player's current playlist and removed by object, not by
        // position; an index at or past the size, such as 3 for a three-item list, returns false
        // and removes nothing.
        if (player.size() > index) {
            getPlayer().removeItem(player.get(index));
            return true;
        }

        return false;
    }

    @Override
    public boolean skipToPreviousPlaylistItem() {
        // Success means the player returned an item to move to; a null result gives false.
        return getPlayer().previousItem() != null;
    }

    @Override
    public boolean skipToNextPlaylistItem() {
        return getPlayer().nextItem() != null;
    }

    @Override
    public boolean skipToPlaylistItem(@IntRange(from = 0) int index) {
        return getPlayer().playItem(index) != null;
    }

    @Override
    public int getPreviousPlaylistItemIndex() {
        return getPlayer().getPreviousItemIndex();
    }

    @Override
    public int getNextPlaylistItemIndex() {
        return getPlayer().getNextItemIndex();
    }
}
