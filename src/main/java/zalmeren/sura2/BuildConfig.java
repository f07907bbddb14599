package zalmeren.sura2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "zallarel.sura2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1142;
  public static final String VERSION_NAME = "1.1.42";
  public static final String AUTH_ENDPOINT = "https://backend.example/WebAPI/";
  public static final String AUTH_MOCKUP = "";
  public static final boolean AUTOCOMPLETE_FILTER_ENABLED = false;
  public static final boolean DEBUG_ENDPOINT = false;
  public static final String ENDPOINT = "https://backend.example/WebAPI/";
  public static final String SOCKET_ENDPOINT = "http://192.168.12.162:3000";
  public static final String STATICS_ENDPOINT = "https://backend.example/WebAPI/SocialContent/Pages/";
}
