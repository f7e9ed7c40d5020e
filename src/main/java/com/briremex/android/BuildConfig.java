package com.briremex.android;

public final class BuildConfig {
    public final static String APPLICATION_ID = "com.briremex.taxicoopmtl";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "coopMtl";
    public final static int VERSION_CODE = 11;
    public final static String VERSION_NAME = "4.1";
    // Fields from build type: release
    public final static boolean DEBUG = false;
}
