package com.belnonex.pfu.ScanSnapConnectApplication;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belnonex.pfu.ScanSnapConnectApplication";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "wwConfig";
  public static final int VERSION_CODE = 28211;
  public static final String VERSION_NAME = "2.8.21";
  public static final String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";
  public static final String DROPBOX_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
  public static final String FIRM_PATH = "Firm/84830M00.xmf";
  public static final String GOOGLE_DRIVE_REDIRECT_URI = "com.googleusercontent.apps.YOUR_GOOGLE_CLIENT_ID:/oauth2redirect";
  public static final String IX1300_FRIM_PATH = "Firm/iX1300_0F00.bin";
  public static final String IX1300_LOCAL_SCANNER_FIRM_VERSION = "0F00";
  public static final String LOCAL_SCANNER_FIRM_VERSION = "0M00";
  public static final String ONEDRIVE_CLIENT_ID = "YOUR_ONEDRIVE_CLIENT_ID";
}
