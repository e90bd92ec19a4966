package plugin.google.iap.billing.v2;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String LIBRARY_PACKAGE_NAME = "plugin.google.iap.billing.v2";
  public static final String BUILD_TYPE = "debug";
}
