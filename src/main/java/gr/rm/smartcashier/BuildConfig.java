package gr.rm.smartcashier;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "gr.rm.smartcashier";
  public static final String VERSION_NAME = "3.4.15";
  public static final int VERSION_CODE = 30415;
}
