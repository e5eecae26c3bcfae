package info.selmevia.android.BatteryMonitor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "info.selmevia.android.BatteryMonitor";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 167;
  public static final String VERSION_NAME = "1.0.167";
}
