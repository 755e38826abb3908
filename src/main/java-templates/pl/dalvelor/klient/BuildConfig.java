package pl.dalvelor.klient;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "pl.dalvelor.klient";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "0.5";
  // Fields from build type: debug
  public static final String ADRES_DOMYSLNY = "${adres.domyslny}";
  public static final String SCIEZKA_STARTOWA = "";
}
