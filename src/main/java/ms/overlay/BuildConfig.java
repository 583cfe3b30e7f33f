package ms.overlay;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
