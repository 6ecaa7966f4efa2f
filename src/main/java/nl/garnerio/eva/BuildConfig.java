package nl.garnerio.eva;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
