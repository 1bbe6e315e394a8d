package com.torrovik.topwise_t1;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.torrovik.topwise_t1";
  public static final String BUILD_TYPE = "release";
}
