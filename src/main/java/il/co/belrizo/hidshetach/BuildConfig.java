package il.co.belrizo.hidshetach;

/**
 * Build configuration constants.
 */
public final class BuildConfig {
  /**
   * Indicates whether the application was compiled in a debug-able mode or not.
   */
  public static final boolean DEBUG = false;
  
  /**
   * The application package name.
   */
  public static final String APPLICATION_ID = "il.co.belrizo.hidshetach";
  
  /**
   * The build type.
   */
  public static final String BUILD_TYPE = "release";
  
  /**
   * The application version name.
   */
  public static final String VERSION_NAME = "0.3.1-lab";

  /**
   * The application version code.
   */
  public static final int VERSION_CODE = 494171;
  
  /**
   * The download web address.
   */
  public static final String DOWNLOAD_URL = "https://downloads.example/";
}
