package com.dorlanex.session;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static final int aion_session_channel = 0x7f040005;
  }
}
