package com.torrovik.cardterminal.common;

/** @noinspection ALL*/
public final class BuildConfig {
    public static final boolean DEBUG = Boolean
            .parseBoolean("false");
    public static final String LIBRARY_PACKAGE_NAME = "com.torrovik.cardterminal.common";
    public static final String BUILD_TYPE = "release";
    public static final boolean ARIA_DEFAULT = Boolean
            .parseBoolean("false");
    public static final String ARIA_PORT = "5443";
    public static final String ARIA_PROTOCOL = "https";
    public static final String ARIA_TYPE = "dns";
    public static final String ARIA_URL = "terminal-host.example";
    public static final String CA_PORT = "7777";
    public static final String CA_PROTOCOL = "http";
    public static final String CA_TYPE = "ip";
    public static final String CA_URL = "203.0.113.10";
}
