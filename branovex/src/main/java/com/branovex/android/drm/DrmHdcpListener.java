package com.branovex.android.drm;

import androidx.annotation.Nullable;

/**
 * Callback interface for notifying clients about changes in the maximum allowed HDCP level.
 */
public interface DrmHdcpListener {
  /**
   * Called when the DRM HDCP level changes.
   *
   * @param maxHdcpLevel A {@link String} describing the currently allowed maximum HDCP level.
   */
  void onLevelChanged(@Nullable String maxHdcpLevel);
}
