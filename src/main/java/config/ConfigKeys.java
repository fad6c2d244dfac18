package config;

/**
 * Remote config keys. The in-app defaults must be given under the same keys.
 */
public class ConfigKeys {

    /** 1 when premium is granted to everyone. */
    public static String premiumKey() {
        return "premium";
    }

    /** 1 when the connected panel shows the hide card. */
    public static String featureFlagKey() {
        return "hide_card_enabled";
    }

    /** 1 when the splash shows an interstitial. */
    public static String splashAdType() {
        return "splash_ad_type";
    }

    /** The splash interstitial shows on every n-th main-screen open. */
    public static String splashAdFrequency() {
        return "splash_ad_frequency";
    }
}
