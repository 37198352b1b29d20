package pt.dravalor.transporlis2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "pt.dravalor.transporlis2";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.0.47";
  public static final int VERSION_CODE = 65;
}
