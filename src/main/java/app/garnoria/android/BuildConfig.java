package app.garnoria.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.garnoria.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "0.5.0";
  public static final String DEFAULT_SERVER = "https://app-server.example";
}
