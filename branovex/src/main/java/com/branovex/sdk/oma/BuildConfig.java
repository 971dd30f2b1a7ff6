package com.branovex.sdk.oma;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.branovex.sdk.oma";
  public static final String BUILD_TYPE = "release";
  public static final String OMA_KEY = "Universal";
  public static final String VERSION_NAME = "4.2.87-IA";
}
