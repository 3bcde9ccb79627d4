package ar.com.garnono.ventas.celular;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ar.com.garnono.ventas.celular";
  public static final String BUILD_TYPE = "release";
  public static final String NUBE = "https://servidor.example";
  public static final String VERSION_NAME = "0.1.1";
  
  public static final int VERSION_CODE = 1;
}
