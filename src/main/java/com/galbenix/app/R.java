package com.galbenix.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int noite = 0x7f020004;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
  }

  public static final class style {
    private style() {}

    public static int Tela = 0x7f0a0000;
  }
}
