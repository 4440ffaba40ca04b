package wellenia;

public final class BuildConfig {

  private BuildConfig() {
  }

  public static final String VERSION = "";
}
