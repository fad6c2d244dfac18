package config;

import java.util.HashMap;
import java.util.Map;

/**
 * The in-app remote config values, served until a fetch brings others.
 */
public class RemoteConfigDefaults {
    public static Map<String, Object> getDefaults() {
        Map<String, Object> defaults = new HashMap<>();
        // Premium is not granted to everyone.
        defaults.put(ConfigKeys.premiumKey(), 0L);
        // The connected panel shows no hide card.
        defaults.put(ConfigKeys.featureFlagKey(), 0L);
        // The splash shows an interstitial on every main-screen open.
        defaults.put(ConfigKeys.splashAdType(), 1L);
        defaults.put(ConfigKeys.splashAdFrequency(), 1L);
        return defaults;
    }
}
