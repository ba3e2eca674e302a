package com.gallanor.vpn;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class color {
    public static int app_background = 0x7f020002;
    public static int launcher_background = 0x7f020005;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f040006;
    public static int ic_power = 0x7f040007;
    public static int logo_white = 0x7f040008;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f090001;
    private string() {}
  }

  public static final class style {
    public static int Theme_Gallanor = 0x7f0a0008;
    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 0x7f0c0000;
    private xml() {}
  }
}
