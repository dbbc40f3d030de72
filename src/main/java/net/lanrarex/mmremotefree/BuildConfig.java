package net.lanrarex.mmremotefree;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "net.lanrarex.mmremotefree";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "v2.30";
    public static final int VERSION_CODE = 92;
}
