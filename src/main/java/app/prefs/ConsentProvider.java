package app.prefs;

/**
 * The user's privacy choices, as the Application reports them to the analytics library.
 */
public interface ConsentProvider {
    boolean isPrivacyAccepted();

    boolean isThirdPartySdksDisabled();
}
