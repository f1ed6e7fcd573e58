package pt.aldalor.backend;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "pt.aldalor.backend";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String SERVICE_URL = "https://services.example/api/";
  public static final String USER = "SERVICE_USER";
  public static final String PASS = "SERVICE_PASSWORD";
  public static final int EMPLOYEE_ID = 27;
  public static final int EVENT_ID = 11;
}
