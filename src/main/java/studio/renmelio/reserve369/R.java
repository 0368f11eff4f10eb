package studio.renmelio.reserve369;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int icon = 2130771968;
  }
}
