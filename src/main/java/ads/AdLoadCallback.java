/*
 * Receives load results; onAdFailedToLoad defaults to doing nothing, and the other two callbacks
 * must be implemented.
 */
package ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class AdLoadCallback {
    public abstract void onAdReady(@NonNull Object ad);
    public void onAdFailedToLoad(@Nullable String error) { }
    public abstract void onAdLoaded();
}
