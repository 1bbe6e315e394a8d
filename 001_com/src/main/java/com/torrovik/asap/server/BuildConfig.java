package com.torrovik.asap.server;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.torrovik.asap.server";
  public static final String BUILD_TYPE = "release";
  public static final String LIBRARY_VERSION = "1.5.26";
}
