/*
 * Defines how an application supplies another stream when the current one fails. On an error the
 * SDK passes the current manifest URL and the exception to onError, and a non-null SourceData
 * names the new manifest and whether to switch automatically or restart the player. On a restart,
 * onRestart receives the proposed PlayerConfig and may return it, another config, or null.
 * SourceData.convert turns the answer into the SourceData type that MediaSource's error listener
 * uses.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.media3.exoplayer.source.MediaSource;

/**
 * Through this interface, an application can provide an alternate source URL or player config when the
 * currently playing source is failing.
 */
public interface ExternalSourceSelector {

    /**
     * Called by the SDK when an error occurs to query whether a new source should be used.
     *
     * @param currentManifestUrl The currently playing manifest
     * @param e The error that occurred
     * @return An alternate source or <code>null</code> if no alternative exists.
     */
    @Nullable
    SourceData onError(@NonNull String currentManifestUrl, @NonNull Exception e);

    /**
     * Called by the SDK to query the config used when the player is restarted with a new source.
     *
     * @param currentManifestUrl The current manifest URL.
     * @param newPlayerConfig The PlayerConfig for the new source
     * @return The PlayerConfig to use or <code>null</code> if no alternative exists.
     */
    @Nullable
    PlayerConfig onRestart(@NonNull String currentManifestUrl, @NonNull PlayerConfig newPlayerConfig);

    /**
     * Defines the type of switch that should be performed.
     */
    enum SwitchType {

        /**
         * A switch to a new source should be performed automatically.
         */
        Auto,

        /**
         * The player is restarted with the new source.
         */
        Restart,
    }

    /**
     * Immutable answer from onError: the manifest URL to switch to and how the switch is made.
     */
    class SourceData{

        @NonNull
        public final SwitchType switchType;

        @NonNull
        public final String manifestUrl;

        /**
         * Creates a new SourceData object with an auto switch type.
         * @param manifestUrl The new manifest URL
         * @see #SourceData(SwitchType, String)
         */
        public SourceData(@NonNull String manifestUrl) {
            // The single-argument form always chooses Auto.
            this(SwitchType.Auto, manifestUrl);
        }

        /**
         * Creates a new SourceData object.
         *
         * @param switchType How the switch is performed.
         * @param manifestUrl The URL of the new manifest.
         */
        public SourceData(@NonNull SwitchType switchType, @NonNull String manifestUrl) {
            this.switchType = switchType;
            this.manifestUrl = manifestUrl;
        }

        @NonNull
        public MediaSource.SourceErrorListener.SourceData convert(){
            // Restart is passed on explicitly; every other switch type uses the one-argument
            // constructor, leaving the choice of type to that class.
            if (switchType == SwitchType.Restart){
                return new MediaSource.SourceErrorListener.SourceData(MediaSource.SourceErrorListener.SwitchType.Restart, manifestUrl);
            }
            return new MediaSource.SourceErrorListener.SourceData(manifestUrl);
        }
    }

}
