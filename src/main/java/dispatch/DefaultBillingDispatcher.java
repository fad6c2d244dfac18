package dispatch;

import android.app.Application;

/**
 * The dispatcher PurchasesManager uses while no billing helper supplies its own.
 */
public class DefaultBillingDispatcher extends BillingDispatcher {
    private static DefaultBillingDispatcher instance;

    private DefaultBillingDispatcher() {
        super("BGNPurchases_Dispatcher");
    }

    /**
     * One dispatcher serves the whole process; the application is not needed to run tasks.
     */
    public static synchronized DefaultBillingDispatcher getInstance(Application application) {
        if (instance == null) {
            instance = new DefaultBillingDispatcher();
        }
        return instance;
    }
}
