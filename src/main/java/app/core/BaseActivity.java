/*
 * Application base class that reports premium status through PremiumChecker and fixed defaults: no
 * trial, feature always on, and no subscription state. Premium events are passed to the superclass
 * first and then forwarded to the broadcast processor with their new value. Backup-agent setup is
 * handed to runWhenReady from onCreate instead of running directly.
 */
package app.core;

import app.base.SubscriptionStatus;

import com.syvano.core.BaseApplication;
import com.syvano.manifest.BGNBroadcastProcessor;
import com.syvano.manifest.backupagent.BGNBackupAgent;

public abstract class BaseActivity extends BaseApplication implements PremiumActivity2 {
    private void initBackupAgent() {
        BGNBackupAgent.init(this);
    }

    @Override
    public boolean isPremium() {
        return PremiumChecker.isPremium(this);
    }

    @Override
    public boolean isTrialActive() {
        return false;
    }

    /**
     * Final, so subclasses cannot turn the feature switch off.
     */
    @Override
    public final boolean isFeatureOn() {
        return true;
    }

    @Override
    public SubscriptionStatus getSubscriptionState() {
        return null;
    }

    @Override
    public void onEvent(String event, boolean isPremiumCheck, boolean isPremiumValue) {
        super.onEvent(event, isPremiumCheck, isPremiumValue);
        if ("premium".equals(event)) {
            BGNBroadcastProcessor.getInstance().onPremiumChanged(this, isPremiumValue);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runWhenReady(this::initBackupAgent);
    }
}
