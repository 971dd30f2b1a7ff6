package com.branovex.sdk.mediasession;

/**
 * Automatic generated Build config
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.branovex.sdk.mediasession";

  public static final String BUILD_TYPE = "release";
}
