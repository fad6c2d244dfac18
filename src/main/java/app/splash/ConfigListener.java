package app.splash;

/**
 * Hears the outcome of a remote config fetch round.
 */
public interface ConfigListener {
    void onConfigLoaded();

    void onConfigFailed();
}
