package si.valrinia.POS_local;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "si.valrinia.POS_local.taxphonetest.debug";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "taxphoneTest";
  public static final int VERSION_CODE = 28;
  public static final String VERSION_NAME = "2.0.7-taxphonetest-DEBUG";
  public static final String SERVER_URL = "https://test.server.example";
  public static final String UPDATE_URL = "https://www.updates.example/media/next/latest/v2/TaxphoneBiroboxVersion/Versions.json";
  public static final String UPDATE_APK_URL = "https://www.updates.example/media/next/latest/v2/TaxphoneBiroboxVersion/TaxphoneTest.apk";
  public static final String UPDATE_VERSION_KEY = "TaxphoneTest";
}
