/*
 * Extends the player's DrmSessionManager with the steps that drive a license engine. load receives
 * the video and audio init data, and fetchLicence obtains a license for one format. remove clears
 * an asset's stored resources, close frees the manager, and onComponentError is how parts of the
 * manager report failures back to it. All methods are abstract, so ordering and threading depend
 * on the implementation.
 */
package com.branovex.android.drm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.TrackRendererPlugin;
import com.branovex.media3.common.DrmInitData;
import com.branovex.media3.common.Format;
import com.branovex.media3.exoplayer.drm.DrmSessionManager;

/**
 * A {@link DrmSessionManager} that controls a DRM license engine.
 **/
public interface DrmLicenseManager extends DrmSessionManager {
  /**
   * May return null, so callers must handle a manager that reports no track type.
   */
  @Nullable
  TrackRendererPlugin.Type getTrackType();

  /**
   * Starts setting up the {@link DrmLicenseManager}.
   *
   * @param videoDrmInitData The Drm init data for the video part if present.
   * @param audioDrmInitData The Drm init data for the audio part if present.
   * @throws Exception Thrown when the initialization failed.
   */
  void load(@Nullable DrmInitData videoDrmInitData, @Nullable DrmInitData audioDrmInitData) throws Exception;

  /**
   * Fetches a license for the given format.
   *
   * @param format The format to fetch the license for.
   * @param drmConfiguration The DRM configuration to use, if any.
   */
  void fetchLicence(@NonNull Format format, @Nullable DrmConfiguration drmConfiguration);

  /**
   * Try to remove all resources used by the Drm Engine.
   *
   * @param assetId the assetId whose Drm Engine resources should be removed.
   * @throws Exception Thrown when the removal failed.
   */
  void remove(@NonNull String assetId) throws Exception;

  /**
   * Try to release the resources used in this manager.
   */
  void close();

  /**
   * Received from one of the components of this drm manager.
   *
   * @param component The component that produced the error.
   * @param exception The exception that occurred.
   */
  void onComponentError(@NonNull final DrmLicenseManagerComponent component, @NonNull Exception exception);
}
