/*
 * Premium check that ignores the status object passed and returns false.
 */
package app.core;

public final class PremiumChecker {
    public static boolean isPremium(PremiumStatus premiumStatus) {
        return false;
    }
}
