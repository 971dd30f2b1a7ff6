/*
 * Pairs optional video and audio DrmInitData; either, both or neither may be null.
 */
package com.branovex.android.drm;

import androidx.annotation.Nullable;

import com.branovex.media3.common.DrmInitData;

/**
 * A container of DrmInitData for video and audio DRM sessions.
 */
public class DrmInitDataContainer {

  /**
   * DrmInitData for the video DRM session, or null.
   */
  @Nullable
  public final DrmInitData videoDrmInitData;

  /**
   * DrmInitData for the audio DRM session, or null.
   */
  @Nullable
  public final DrmInitData audioDrmInitData;

  public DrmInitDataContainer(@Nullable DrmInitData videoDrmInitData, @Nullable DrmInitData audioDrmInitData) {
    this.videoDrmInitData = videoDrmInitData;
    this.audioDrmInitData = audioDrmInitData;
  }

  /**
   * Presence checks are independent, so a container holding both reports true from isVideo and
   * isAudio.
   */
  public boolean isVideo() {
    return videoDrmInitData != null;
  }

  public boolean isAudio() {
    return audioDrmInitData != null;
  }
}
