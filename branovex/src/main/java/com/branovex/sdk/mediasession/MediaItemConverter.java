package com.branovex.sdk.mediasession;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.logutils.Log;

/**
 * Utility class to convert between VES PlayerConfig and Media3 MediaItem.
 * This class only supports Strings and image URI in metadata.
 */
final class MediaItemConverter {
  private static final String TAG = "MediaItemConverter";

  /**
   * Converts a Media3 MediaItem to VES PlayerConfig.
   * Takes into account the local configuration URI if available, otherwise creates a default one
   * based on the media ID.
   *
   * @param mediaItem The Media3 MediaItem to convert
   * @return A VES PlayerConfig with equivalent data
   */
  @NonNull
  public static PlayerConfig toPlayerConfig(@NonNull MediaItem mediaItem) {
    Uri uri = null;

    if (mediaItem.localConfiguration != null) {
      uri = mediaItem.localConfiguration.uri;
    }
    if (uri == null) {
      uri = Uri.parse("media3:///" + mediaItem.mediaId);
    }

    PlayerConfig.Builder builder = new PlayerConfig.Builder(uri.toString());
    return builder.get();
  }

  /**
   * Converts a VES PlayerConfig to Media3 MediaItem.
   * Maps common metadata fields to media3.
   * Also sets the artworkUri to ours if available and if placeholders are on.
   *
   * @param playerConfig The VES PlayerConfig to convert
   * @return A Media3 MediaItem with equivalent data
   */
  @NonNull
  public static MediaItem toMediaItem(@NonNull PlayerConfig playerConfig) {
    MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();

    if (playerConfig.metaData != null) {
      MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();
      boolean usedPlaceholder = false;

      for (String key : playerConfig.metaData.keySet()) {
        Object value = playerConfig.metaData.get(key);
        if (value instanceof String) {
          // Map specific string keys to Media3 metadata fields
          switch (key) {
            case MediaSessionPlugin.METADATA_KEY_TITLE:
              metadataBuilder.setTitle((String) value);
              break;
            case MediaSessionPlugin.METADATA_KEY_ARTIST:
              metadataBuilder.setArtist((String) value);
              break;
            default:
              Log.w(TAG, "Ignoring metadata key: " + key);
              break;
          }
        } else if (value instanceof Uri) {
          if (key.equals(MediaSessionPlugin.METADATA_KEY_ARTWORK_URI)) {
            usedPlaceholder = true;
            metadataBuilder.setArtworkUri((Uri) value);
          } else {
            Log.w(TAG, "Ignoring metadata key: " + key);
          }

        } else {
          Log.w(TAG, "Ignoring metadata value " + value + ", class not supported " + (value != null ? value.getClass() : null));
        }
      }

      // If artworkUri not set manually and we enable placeholders
      if (!usedPlaceholder && MediaSessionPlugin.enableArtworkUriPlaceholder) {
        // Get resources uri
        Uri placeholder = getResourceUri(R.drawable.placeholder);
        metadataBuilder.setArtworkUri(placeholder);
      }

      mediaItemBuilder.setMediaMetadata(metadataBuilder.build());
    }

    // Set the content URL
    mediaItemBuilder.setUri(playerConfig.contentUrl);

    return mediaItemBuilder.build();
  }

  /**
   * Returns a resource uri from an id.
   *
   * @return an android resource uri of the drawable, or an empty uri if no player controller is enabled
   */
  private static Uri getResourceUri(int placeholder) {
    PlayerController playerController = MediaSessionPlugin.getEnabledPlayerController();
    if (playerController != null) {
      String packageName = playerController.getContext().getPackageName();
      return Uri.parse("android.resource://" + packageName + "/" + placeholder);
    } else {
      return Uri.EMPTY;
    }
  }
}
