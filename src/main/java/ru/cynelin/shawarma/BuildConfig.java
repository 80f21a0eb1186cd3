package ru.cynelin.shawarma;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.cynelin.shawarma";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.26.3";
  public static final int VERSION_CODE = 2;
}
