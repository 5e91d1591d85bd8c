package com.sollatec.app;

public final class R {
  private R() {}
  public static final class drawable {
    public static int splash = 0x7f04000c;
    public static int splash_bg = 0x7f04000d;
    private drawable() {}
  }
  public static final class color {
    public static int brand = 0x7f020000;
    public static int white = 0x7f020005;
    private color() {}
  }
  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_foreground = 0x7f080001;
    private mipmap() {}
  }
  public static final class string {
    public static int app_name = 0x7f090000;
    public static int asset_statements = 0x7f090001;
    private string() {}
  }
  public static final class style {
    public static int Splash = 0x7f0a0000;
    private style() {}
  }
  public static final class xml {
    public static int filepaths = 0x7f0c0000;
    private xml() {}
  }
}
