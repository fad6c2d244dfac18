/*
 * Joins the premium-status and feature-switch contracts into one interface without adding members.
 */
package app.core;

import com.syvano.core.FeatureSwitch;

public interface PremiumActivity2 extends PremiumStatus, FeatureSwitch {
}
