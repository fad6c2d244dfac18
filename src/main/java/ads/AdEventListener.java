/*
 * Base listener whose callbacks all default to doing nothing, so subclasses override only the
 * events they handle.
 */
package ads;

import androidx.annotation.Nullable;

public abstract class AdEventListener {
    public void onAdLoaded(String adId) {
    }

    public void onAdFailedToLoad(String adError) {
    }

    public void onAdLoaded2() {
    }

    public void onAdFailedToShow(@Nullable String adError) {
    }

    public void onAdClosed() {
    }

    public void onAdClicked2() {
    }
}
