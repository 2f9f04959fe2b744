package com.lorvino.screenshare;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "1.4";
    public static final int VERSION_CODE = 10;
    public static final String APPLICATION_ID = "com.lorvino.screenshare";
    public static final String DEFAULT_SERVER = "https://share-server.example";
}
