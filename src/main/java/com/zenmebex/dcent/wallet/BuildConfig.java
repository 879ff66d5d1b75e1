package com.zenmebex.dcent.wallet;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.kr.zenmebex.dcent.wallet";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dcent";
  public static final int VERSION_CODE = 110;
  public static final String VERSION_NAME = "1.1.0";
}
