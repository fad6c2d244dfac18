package ads;

/**
 * Rewarded ad events, relayed to the full-screen events of InterstitialAdBase. A granted reward
 * goes to onUserRewarded.
 */
public abstract class RewardedAdHandler extends InterstitialAdBase {
    protected void notifyShown() {
        onAdShown();
    }

    protected void notifyClosed() {
        onAdHidden(null);
    }

    protected void notifyLoadFailed(String error) {
        onAdFailedToLoad(error);
    }

    protected void notifyShowFailed(String error) {
        onAdFailedToShow(error);
    }

    protected void notifyRewarded(Object reward) {
        onUserRewarded(reward);
    }

    public void onUserRewarded(Object reward) {
    }
}
