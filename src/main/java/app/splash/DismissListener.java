package app.splash;

/**
 * Told when the splash view has been dismissed.
 */
public interface DismissListener {
    void onDismiss();
}
