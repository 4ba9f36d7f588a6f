package com.ralleren.tvlauncher;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ralleren.tvlauncher";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 50010;
  public static final String VERSION_NAME = "5.00b10";
  public static final long TIMESTAMP = 1728986151564L;
}
