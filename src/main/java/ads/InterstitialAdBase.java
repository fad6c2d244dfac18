package ads;

/**
 * Full-screen ad events. The loader fires onAdLoaded(String), onAdFailedToLoad, onAdShown,
 * onAdHidden and onAdFailedToShow; each relays to the other names listeners use for the same
 * event, so a listener overrides whichever names it needs.
 */
public abstract class InterstitialAdBase {
    public void onAdLoaded(String adId) {
        onAdLoaded();
        onReady(adId);
    }

    public void onAdLoaded() {
    }

    public void onReady(String adId) {
    }

    public void onAdFailedToLoad(String error) {
        onFail(error);
    }

    public void onFail(String error) {
    }

    public void onAdShown() {
        onAdOpened();
        onShow();
    }

    public void onAdOpened() {
    }

    public void onShow() {
    }

    public void onAdHidden(String adId) {
        onAdDismissed();
        onAdClosed();
        onDismiss();
    }

    public void onAdDismissed() {
    }

    public void onAdClosed() {
    }

    public void onDismiss() {
    }

    public void onAdFailedToShow(String error) {
        onFail(error);
    }
}
