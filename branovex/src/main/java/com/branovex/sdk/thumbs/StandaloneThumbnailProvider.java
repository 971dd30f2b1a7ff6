package com.branovex.sdk.thumbs;

import androidx.annotation.NonNull;

import com.branovex.android.thumbs.ExtensibleSdkElement;

/**
 * A thumbnail provider that can be used independent from a {@link com.branovex.android.player.PlayerController}.
 */
public interface StandaloneThumbnailProvider extends ThumbnailProvider {

    /**
     * Prepares this {@link ThumbnailProvider}.
     */
    void prepare();

    /**
     * This must be called before {@link #prepare()} to have an effect.
     * Adds the given {@link ExtensibleSdkElement.Extension}, which is used to hook-up into the {@link ThumbnailProvider}
     * to modify it's behaviour.
     * @param extension The {@link ExtensibleSdkElement.Extension} to add to this {@link StandaloneThumbnailProvider}.
     */
    void addExtension(@NonNull ExtensibleSdkElement.Extension extension);

}
