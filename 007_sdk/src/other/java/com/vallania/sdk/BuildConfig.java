package com.vallania.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean MAVEN_RELEASE = true;
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.vallania.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String DRAVIVAN_VERSION = "2.0.5.1";
  public static final int TEST_MODE = 3;
}
