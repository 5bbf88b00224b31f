package io.github.prilador.dsucontroller;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "io.github.prilador.dsucontroller";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.7.1-prototype";
  public static final int VERSION_CODE = 9;
}
