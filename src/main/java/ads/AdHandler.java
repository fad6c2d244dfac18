/*
 * Abstract contract for loading, showing and gating ads against an activity. getInstance returns
 * whatever AdHandlerHolder currently holds, which is null until a handler registers itself.
 */
package ads;

import android.app.Activity;

public abstract class AdHandler {
    public static AdHandler getInstance() {
        return AdHandlerHolder.instance;
    }

    public abstract boolean hasPendingAd();

    public abstract boolean canShowAd();

    public abstract void runWhenReady(Runnable runnable);

    public abstract void showAd(Activity activity);

    public abstract boolean isBlocked();

    public abstract void loadAd(Activity activity);

    public abstract void setActivityState(Activity activity, boolean state);

    public abstract boolean isReady();
}
