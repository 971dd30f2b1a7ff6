/*
 * What a playlist offers its users (the player UI among them): opening a list of configs (as
 * PlayerConfigs or Bundles) at a start index, changing the list, stepping to the next, previous or
 * a given item, and reading the current item and the list. SingleControllerPlaylist plays the
 * items on one controller; MultiControllerPlaylist preloads them on several.
 */
package com.branovex.android.player;

import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * A list of items played one after the other.
 */
public interface Playlist {

    /**
     * Opens the items (PlayerConfigs or Bundles) and plays the first.
     */
    void open(@NonNull Parcelable... playerConfigs);

    /**
     * Opens the items and plays the one at the start index.
     */
    void open(int startIndex, @NonNull Parcelable... playerConfigs);

    void open(@NonNull List<? extends Parcelable> playerConfigs);

    void open(int startIndex, @NonNull List<? extends Parcelable> playerConfigs);

    /**
     * Appends an item.
     */
    void addItem(@NonNull PlayerConfig playerConfig);

    /**
     * Inserts an item at the index.
     */
    void addItem(int index, @NonNull PlayerConfig playerConfig);

    void removeItem(@NonNull PlayerConfig playerConfig);

    /**
     * Exchanges the places of two items.
     */
    void swap(@NonNull PlayerConfig playerConfig1, @NonNull PlayerConfig playerConfig2);

    /**
     * @return the item now playing, or null.
     */
    @Nullable
    PlayerConfig getCurrentItem();

    /**
     * @return the index of the item now playing, or -1.
     */
    int getCurrentItemIndex();

    @NonNull
    List<PlayerConfig> getPlaylist();

    int getSize();

    /**
     * Plays the next item.
     *
     * @return the item played, or null when there is none.
     */
    @Nullable
    PlayerConfig nextItem();

    /**
     * Plays the previous item.
     *
     * @return the item played, or null when there is none.
     */
    @Nullable
    PlayerConfig previousItem();

    /**
     * Plays the item at the index.
     *
     * @return the item played, or null when the index is out of range.
     */
    @Nullable
    PlayerConfig playItem(int itemIndex);
}
