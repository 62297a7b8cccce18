package app.zendanix.displaybridge;

public final class R {
  private R() {}
}
