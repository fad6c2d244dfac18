package app.splash;

/**
 * Told when the splash ad has opened.
 */
public interface OpenListener {
    void onOpen();
}
