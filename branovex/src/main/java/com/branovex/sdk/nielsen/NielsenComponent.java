package com.branovex.sdk.nielsen;

import androidx.annotation.Nullable;

import com.nielsen.app.sdk.AppSdk;

/**
 * Nielsen {@link com.branovex.analytics.AnalyticsSession} specific methods.
 */
public interface NielsenComponent {

  /**
   * Returns the instance of the {@link AppSdk} used for interacting with the Nielsen SDK.
   *
   * @return the AppSdk used by the NielsenAnalyticsSession
   */
  @Nullable
  AppSdk getAppSdk();

}
