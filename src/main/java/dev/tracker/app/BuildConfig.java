package dev.tracker.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "dev.tracker.app.demo";
    public static final String BUILD_TYPE = "demo";
    public static final int VERSION_CODE = 51;
    public static final String VERSION_NAME = "0.5.12-demo";
    public static final String MAPBOX_PUBLIC_TOKEN = "YOUR_MAPBOX_PUBLIC_TOKEN";
    public static final boolean DEMO_MODE = true;
    public static final boolean PROMO_CAPTURE = false;
}
