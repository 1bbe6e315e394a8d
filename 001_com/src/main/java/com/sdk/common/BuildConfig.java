package com.sdk.common;

public final class BuildConfig {

  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final String LIBRARY_PACKAGE_NAME = "com.sdk.common";

  public static final String BUILD_TYPE = "release";

 
}
