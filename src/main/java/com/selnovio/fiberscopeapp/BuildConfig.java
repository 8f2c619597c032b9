package com.selnovio.fiberscopeapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selnovio.fiberscopeapp";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.130";
  public static final int VERSION_CODE = 130;
}
