package y4;

/**
 * The ad unit ids of the app's placements. Placeholders, as the ones given to the ad SDK at start.
 */
public class AppContext {

    public static String getBannerId() {
        return "YOUR_BANNER_AD_UNIT_ID";
    }

    public static String getAltBannerId() {
        return "YOUR_ALT_BANNER_AD_UNIT_ID";
    }

    public static String getInterstitialId() {
        return "YOUR_INTERSTITIAL_AD_UNIT_ID";
    }

    public static String getAltInterstitialId() {
        return "YOUR_ALT_INTERSTITIAL_AD_UNIT_ID";
    }

    public static String getRewardAdId() {
        return "YOUR_REWARDED_AD_UNIT_ID";
    }

    public static String getConfigAdId() {
        return "YOUR_CONFIG_INTERSTITIAL_AD_UNIT_ID";
    }

    public static String getStartupAdId() {
        return "YOUR_STARTUP_INTERSTITIAL_AD_UNIT_ID";
    }

    public static String getOptimizeAdId() {
        return "YOUR_OPTIMIZE_INTERSTITIAL_AD_UNIT_ID";
    }

    public static String splashInterstitialId() {
        return "YOUR_SPLASH_AD_UNIT_ID";
    }

    /** The native ad of the panel shown once connected, or once disconnected. */
    public static String getAdPlacement(boolean connected) {
        return connected ? "YOUR_CONNECTED_NATIVE_AD_UNIT_ID" : "YOUR_DISCONNECTED_NATIVE_AD_UNIT_ID";
    }

    /** The browser's banner. */
    public static String adKey() {
        return "YOUR_BROWSER_BANNER_AD_UNIT_ID";
    }

    /** The browser search tab's native ad. */
    public static String get() {
        return "YOUR_BROWSER_NATIVE_AD_UNIT_ID";
    }
}
