package hr.zalritro.arthur.api;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "hr.zalritro.arthur.api";
  // Fields from the variant
  public static final String BUILD_TYPE = "release";
}
