package com.vallania.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.vallania.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String DRAVIVAN_VERSION = "2.0.7.0";
  public static final boolean MAVEN_RELEASE = Boolean.parseBoolean("true");
  public static final int TEST_MODE = 3;
}
