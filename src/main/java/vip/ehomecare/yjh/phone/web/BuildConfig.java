package vip.ehomecare.yjh.phone.web;

public final class BuildConfig {
    public static final String APPLICATION_ID = "vip.ehomecare.yjh.phone";
    public static final String FLAVOR = "yjh";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;

    public static final int VERSION_CODE = 162612075;
    public static final String VERSION_NAME = "1.6.261207f";
}
