/*
 * Turns metadata from the renderer into listener callbacks by copying its entries into a list and
 * passing it to fireMetadata on the controller's player listeners. The controller is held through
 * a WeakReference, so this output does not keep it alive. Once the controller is collected, or
 * when the metadata is null or has no entries, nothing is fired.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

import com.branovex.media3.common.Metadata;
import com.branovex.media3.exoplayer.metadata.MetadataOutput;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class MetadataRendererOutput implements MetadataOutput {


    private WeakReference<PlayerController> playerControllerRef;

    MetadataRendererOutput(@NonNull final PlayerController playerController) {
        this.playerControllerRef = new WeakReference<>(playerController);
    }

    @Override
    public void onMetadata(final Metadata metadata) {
        final PlayerController playerController = this.playerControllerRef.get();
        if(null == playerController || null == metadata) {
            return;
        }

        List<Metadata.Entry> metaData = new ArrayList<>();
        for(int i=0; i< metadata.length(); i++) {
            final Metadata.Entry entry = metadata.get(i);
            metaData.add(entry);
        }

        if(!metaData.isEmpty()) {
            playerController.getPlayerListeners().fireMetadata(metaData);
        }
    }
}
