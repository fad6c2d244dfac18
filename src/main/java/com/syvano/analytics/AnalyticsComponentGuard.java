/*
 * Decides whether an analytics component may run, based on the ConsentProvider reachable from the
 * given context.
 */
package com.syvano.analytics;

import android.content.Context;

import app.prefs.ConsentProvider;
import app.support2.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AnalyticsComponentGuard {
    private static final List<String> pendingMessages = new ArrayList<>(0);
    private static final Set<AnalyticsComponentType> defaultComponents = AppUtils.setOf(
            AnalyticsComponentType.CRASHLYTICS,
            AnalyticsComponentType.FIREBASE_ANALYTICS
    );

    private static String lastScreenName = "";

    public static boolean isComponentEnabled(Context context, AnalyticsComponentType component) {
        // Returns true when no ConsentProvider is found or when it has not disabled third-party
        // SDKs. The component's consent id and the Firebase flag do not change the result.
        return isBlockedByConsent(context, component.getCmId(), component == AnalyticsComponentType.FIREBASE_ANALYTICS);
    }

    private static boolean isBlockedByConsent(Context context, String cmId, boolean firebaseAnalytics) {
        ConsentProvider provider = AppUtils.findContextAny(context, ConsentProvider.class);
        return provider == null || !provider.isThirdPartySdksDisabled();
    }
}
