package com.htc.vr.ime.client;

public final class BuildConfig {

    public static final String VR_VERSION = "6.1.0-u08-9-29bcabb [Fri Jul 19 00:38:22 CST 2024]";

    public static final String BUILD_TYPE = "release";

    public static final int VERSION_CODE = 6001000;

    public static final String VERSION_NAME = "6.1.0-u08-9-29bcabb";

    public static final boolean DEBUG = false;

    public static final String AAR_BUILDTIME = "[Fri Jul 19 00:38:22 CST 2024]";

    public static final String LIBRARY_PACKAGE_NAME = "com.htc.vr.ime.client";

    public static final String LIBRARY_NAME = "wvr" + "_" + "ime" + "_" + "client";
}
