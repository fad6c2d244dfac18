package client;

import android.app.Application;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.Map;

import app.core.PurchaseListener;
import app.support2.BillingTask;
import dispatch.BillingDispatcher;

/**
 * The billing client PurchasesManager works through: the store connection, the cached SKU
 * details and purchases, and the buy flow. PurchasesManager holds one at a time; SKU indexes are
 * 1 (one-time), 4 (no subscription) and 8 (subscription).
 */
public interface BillingHelper {
    Application getApplication();

    void initialize();

    void startConnection();

    void endConnection();

    void refresh();

    void clearCache();

    Boolean isInitialized();

    Boolean isSubscriptionValid();

    Boolean isSubscriptionActive();

    Boolean isFreeTrialActive();

    Boolean isFreeTrialPurchased();

    SkuDetails getSkuDetails(String sku);

    SkuDetails getSkuDetailsForType(int skuIndex);

    String getSkuField(int skuIndex);

    Integer getSkuPosition(String sku);

    Map<String, Purchase> getPurchases();

    BillingDispatcher getDispatcher();

    void checkSubscriptions(BillingTask task);

    Boolean buy(PurchaseListener listener, int skuIndex);
}
