package rs.jalvatec.fiskalniracuni;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "rs.jalvatec.fiskalniracuni";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0";
  public static final String UPDATE_URL = "https://www.vendor.example/init/default/app_version";
}
