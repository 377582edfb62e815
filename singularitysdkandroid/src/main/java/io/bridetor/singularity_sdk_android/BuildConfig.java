package io.bridetor.singularity_sdk_android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "io.bridetor.singularity_sdk_android";
  public static final String BUILD_TYPE = "release";
}
