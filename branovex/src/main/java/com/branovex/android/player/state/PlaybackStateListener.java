package com.branovex.android.player.state;

import androidx.annotation.NonNull;

/**
 * The player state listener interface.
 */
public interface PlaybackStateListener {


    /**
     * Callback that is called when a state transition occurred.
     * @param change the current change.
     */
    void onStateChanged(@NonNull final PlaybackStateChange change);


}
