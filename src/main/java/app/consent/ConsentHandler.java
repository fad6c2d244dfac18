package app.consent;

import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;

import com.syvano.analytics.Analytics;
import com.syvano.core.ActivityBlocker;
import app.core.BaseActivity;
import com.valsalor.netoptimizer.NetOptimizer;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.PurchasesError;

import app.cmp.ConsentSdk;
import app.support2.AppUtils;
import app.support2.MutableValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import purchase.PurchaseListener;
import purchase.RevenueCatPurchaseManager;

/**
 * Consent requests and switch clicks never show a form; both reset to the non-GDPR state and
 * complete the pending listeners.
 */
public class ConsentHandler implements PurchaseListener {
    private static final String TAG = "CMPHandler";

    private ProgressDialog progressDialog;
    /**
     * Insertion order decides the order of completion callbacks; reusing an id replaces the
     * earlier listener.
     */
    private final Map<Integer, ConsentHandler.ConsentListener> listeners = new LinkedHashMap<>();
    private final MutableValue<Boolean> consentState = new MutableValue<>(false);
    private final Object lock = new Object();
    private String prefix = "";
    private final boolean isDebug;
    private boolean initialized;
    private final boolean isTestMode;
    private boolean dismissPending;
    private boolean dismissing;
    private boolean canceled;
    private boolean recheckPending;
    private boolean consentChecked;
    private boolean consentFormOpen;
    private boolean pendingAction;
    private boolean loaded;
    private boolean restored;
    private boolean consentRequested;
    private boolean shouldShowForm;
    private boolean consentFormShown;
    private boolean consentRequired;
    private final int retryCount;

    private final ActivityBlocker activityBlocker;
    private final NetOptimizer application;

    private boolean purchased;

    public ConsentHandler(NetOptimizer application) {
        this.isDebug = false;
        this.initialized = false;
        this.isTestMode = false;
        this.dismissPending = false;
        this.dismissing = false;
        this.canceled = false;
        this.recheckPending = false;
        this.consentChecked = false;
        this.consentFormOpen = false;
        this.pendingAction = false;
        this.loaded = false;
        this.restored = false;
        this.consentRequested = false;
        this.shouldShowForm = false;
        this.consentFormShown = false;
        this.consentRequired = true;
        this.purchased = false;
        this.retryCount = 0;
        this.activityBlocker = new ActivityBlocker() {
            @Override
            public boolean shouldBlockStartActivity(Intent intent) {
                return false;
            }

            @Override
            public boolean shouldBlockStartActivityForResult(Intent intent, int requestCode) {
                return false;
            }
        };
        this.application = application;
        initialized = true;
        // From this point purchase callbacks can reach this handler; refresh asks for the current
        // purchase state.
        RevenueCatPurchaseManager purchaseManager = RevenueCatPurchaseManager.INSTANCE;
        purchaseManager.addPurchaseStateListener(this);
        purchaseManager.refreshCustomerInfo();
    }

    private void notifyListeners() {
        // Guards against re-entry: if a listener triggers another finish during notification, it
        // returns early instead of completing twice.
        if (dismissing) return;
        dismissing = true;
        dismissPending = false;
        application.onConsentCompleted();
        if (listeners.size() > 0)
            AppUtils.forEachNonNullSafe(new ArrayList<>(listeners.values()), ConsentListener::onComplete);
        // Cleared afterwards, so each registered listener is completed at most once per flow.
        listeners.clear();
        dismissing = false;
    }

    private void dismissDialog() {
        if (progressDialog != null) {
            // A dismiss failure is logged and not rethrown, so the rest of finishFlow still runs.
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                Log.e(TAG, "Cannot dismiss dialog.", e);
            }
        } else {
            Log.w(TAG, "Cannot dismiss dialog: it is already null.");
        }
    }

    // The consent form is not shown; every request falls back to the non-GDPR state.
    private void handleConsentResult(BaseActivity activity, boolean force, boolean fromSettings,
            boolean silent, String source) {
        resetConsent();
    }

    private void logConsentStatus() {
        if (isConsentSdkReady()) {
            if (hasUserConsent()) {
                Analytics.newEventForKey(application, "GDPR_user_has_consent").logEvent();
            } else {
                Analytics.newEventForKey(application, "GDPR_user_does_not_have_consent").logEvent();
            }
        }
    }

    private void finishFlow() {
        // Listeners are completed before the dialog is dismissed.
        notifyListeners();
        dismissDialog();
        // Status is logged 1500 ms later; the flag is read here, before resetConsent clears it.
        if (recheckPending)
            AppUtils.runDelayed(1500L, () -> logConsentStatus());

        if (consentFormOpen) {
            Analytics.newEventForKey(application, prefix + "_consent_form_close").logEvent();
            consentFormOpen = false;
        }
    }

    public void addListener(boolean clearPrevious, int id, ConsentHandler.ConsentListener listener) {
        // With clearPrevious, all earlier listeners are dropped and will never be completed.
        if (clearPrevious)
            listeners.clear();

        listeners.put(id, listener);
    }

    public boolean hasUserConsent() {
        return true;
    }

    public boolean isGdprApplicable() {
        return true;
    }

    public boolean isConsentSdkReady() {
        // Initialization runs on every check, so this call has side effects and is not a simple
        // getter.
        ConsentSdk.initialize(application);
        return ConsentSdk.isInitialized();
    }

    public boolean isTestDevice() {
        return false;
    }

    public boolean isOptedOut() {
        return false;
    }

    public void resetConsent() {
        consentState.setValue(false);
        consentRequired = true;
        consentFormShown = false;
        // apply() writes to disk asynchronously, but readers of the same preferences see the
        // values at once.
        PreferenceManager.getDefaultSharedPreferences(application)
                .edit()
                .putInt("IABTCF_gdprApplies", 0)
                .putInt("IABTCF_CmpSdkID", 45)
                .apply();
        // Must run before the flag is cleared below, because finishFlow decides on the delayed
        // status log from it.
        finishFlow();
        recheckPending = false;
    }

    public void removeListener(int id) {
        this.listeners.remove(id);
    }

    public void onConsentAccepted(BaseActivity activity) {
        handleConsentResult(activity, true, false, false, "");
    }

    @Override
    public void onAccountHoldDetected() {

    }

    @Override
    public void onGracePeriodDetected() {

    }

    @Override
    public void onSubscriptionPauseDetected(EntitlementInfo entitlementInfo) {

    }

    @Override
    public void onPurchaseUpdated() {

    }

    @Override
    public void onSubscriptionPurchased() {
        this.purchased = true;
    }

    @Override
    public void onPurchaseCancelled() {

    }

    @Override
    public void onPurchaseError(PurchasesError error) {

    }

    public void onConsentSwitchClicked(BaseActivity activity, String source, boolean checked,
            SwitchCompat consentSwitch) {
        resetConsent();
    }

    public interface ConsentListener {
        void onComplete();
    }
}
