package com.torrovik.asap.client;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.torrovik.asap.client";
  public static final String BUILD_TYPE = "release";
  // Fields from default config.
  public static final String LIBRARY_VERSION = "1.5.26";
}
