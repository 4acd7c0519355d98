package relative.layout.pkg;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
