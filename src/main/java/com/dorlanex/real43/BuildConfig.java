package com.dorlanex.real43;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dorlanex.real43";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.2.98";
    public static final int VERSION_CODE = 128;
}
