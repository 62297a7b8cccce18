package app.zendanix;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.zendanix";
  public static final String BUILD_TYPE = "release";
  public static final int TRIAL_DAYS = 15;
  public static final String GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
  public static final String WEBSITE_URL = "https://www.sample-site.example";
  public static final String VERSION_NAME = "1.0.10";
  public static final int VERSION_CODE = 62;
  public static final String BACKEND_BASE_URL = "https://api.sample-site.example";
  public static final String UPDATE_BASE_URL = "https://www.sample-site.example";
  public static final String PRICE_LABEL = "€7.99";
  public static final boolean LICENSE_ENFORCED = true;
}
