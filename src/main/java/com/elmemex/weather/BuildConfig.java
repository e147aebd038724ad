package com.elmemex.weather;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elmemex.weather";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "_xiaomi";
  public static final int VERSION_CODE = 20023;
  public static final String VERSION_NAME = "2.3";
}
