package app.splash;

/**
 * Receives the splash result once the splash has finished.
 */
public interface ResultListener {
    void onResult(boolean firstAttempt);
}
