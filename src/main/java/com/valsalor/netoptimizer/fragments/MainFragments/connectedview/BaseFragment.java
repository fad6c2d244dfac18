/*
 * Base for the fragments in this package: ties each fragment to the purchase manager and reports
 * transition animations to MainActivity. A fragment registers as a purchase listener when its view
 * is created and unregisters when the view is destroyed. Customer info is refreshed on every
 * resume. The purchase callbacks do nothing here, so subclasses override only the events they
 * need.
 */
package com.valsalor.netoptimizer.fragments.MainFragments.connectedview;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;

import com.valsalor.netoptimizer.activities.MainActivity;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.PurchasesError;

import purchase.PurchaseListener;
import purchase.RevenueCatPurchaseManager;

public abstract class BaseFragment extends com.syvano.core.BaseFragment implements PurchaseListener {
    /**
     * Holds the runtime subclass's name, because getClass() resolves on the instance.
     */
    public final String className = BaseFragment.this.getClass().getName();


    //FRAGMENT DEĞİŞTİRİRKEN HOOKLAMA İÇİN
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A nextAnim of 0, or any id that fails to load, throws and is ignored, which leaves this
        // null and falls back to the default below.
        Animation superAnimation = null;
        try {
            superAnimation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        } catch (Exception ignored) {
        }

        if (superAnimation == null) {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }

        // The loaded animation is wrapped in a set only so a listener can be attached. The true
        // argument makes the child use the set's interpolator.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(superAnimation);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Only a hosting MainActivity is told when the transition starts and ends.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).onOptimizationStarted();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).onOptimizationFinished();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return animationSet;
    }


    @Override
    public void onResume() {
        super.onResume();
        RevenueCatPurchaseManager.INSTANCE.refreshCustomerInfo();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with the removal in onDestroyView, so the listener is registered only while a
        // view exists.
        RevenueCatPurchaseManager.INSTANCE.addPurchaseStateListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        RevenueCatPurchaseManager.INSTANCE.removePurchaseStateListener(this);
    }

    @Override
    public void onPurchaseCancelled() {

    }

    @Override
    public void onPurchaseUpdated() {

    }

    @Override
    public void onPurchaseError(PurchasesError error) {

    }

    @Override
    public void onAccountHoldDetected() {

    }

    @Override
    public void onSubscriptionPauseDetected(EntitlementInfo entitlementInfo) {

    }

    @Override
    public void onSubscriptionPurchased() {

    }

    @Override
    public void onGracePeriodDetected() {

    }
}
