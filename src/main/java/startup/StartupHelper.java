package startup;

import android.app.Application;

/**
 * Start-up hook that NetOptimizer.updateAnalyticsState calls once privacy is accepted with the
 * third-party SDKs allowed, after BgnAnalytics.setThirdPartyEnabled has started those SDKs.
 * Nothing in the program names further work for it, so it does nothing else.
 */
public class StartupHelper {
    public static void prepare() {
    }

    public static void initialize(Application application) {
    }
}
