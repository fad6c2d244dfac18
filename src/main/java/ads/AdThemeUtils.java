/*
 * Theme helper whose single method ignores the factory it is given.
 */
package ads;

import androidx.annotation.NonNull;

public final class AdThemeUtils {

    /**
     * Always returns false.
     */
    public static boolean isThemeRequired(@NonNull AdViewFactory factory) {
        return false;
    }
}
