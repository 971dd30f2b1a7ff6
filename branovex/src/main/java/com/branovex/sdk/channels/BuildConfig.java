package com.branovex.sdk.channels;

final public class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String LIBRARY_PACKAGE_NAME = "com.branovex.sdk.channels";
	public static final String BUILD_TYPE = "release";
}
