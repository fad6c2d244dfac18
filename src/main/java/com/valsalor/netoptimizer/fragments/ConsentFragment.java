/*
 * Shows the consent screen and fills its list through a ContentLoader. Once the loader reports it
 * is initialized, a check posted to the list decides whether to fade in a scroll hint and attach a
 * ConsentScrollListener that hides it again. Loading start enables the agree button, but only when
 * the host is NewSetupWizardActivity.
 */
package com.valsalor.netoptimizer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.syvano.analytics.BgnAnalytics;
import com.syvano.core.BaseFragment;
import com.syvano.core.FragmentScreenTracker;
import com.valsalor.netoptimizer.R;
import com.valsalor.netoptimizer.activities.NewSetupWizardActivity;

import app.content.ContentListener;
import app.content.ContentLoader;

import app.support2.Pair;

public class ConsentFragment extends BaseFragment {
    public ConsentFragment() {
        // Registers screen-view tracking as soon as the fragment is constructed, before any view
        // exists.
        FragmentScreenTracker.trackScreenView(this, "ConsentV2_view");
    }

    /**
     * Handed to the loader as its event logger; sends the named event for this fragment's context.
     */
    private void logEvent(String name, Pair<String, Object>[] params) {
        BgnAnalytics.newEventForKey(getContext(), name)
                .send();
    }

    /**
     * Supplier for the loader's "RemoteConfig" flag; it returns true on every call.
     */
    private static Boolean alwaysTrue() {
        return true;
    }

    private static void showAnimation(LottieAnimationView view) {
        view.setVisibility(View.VISIBLE);
    }

    private void animateIfScrollable(@NonNull RecyclerView recyclerView, @NonNull LottieAnimationView animationView) {
        // Direction 1 asks whether the list can still scroll down, that is whether its items
        // extend past the bottom; if not, no hint is shown and no listener is added.
        if (recyclerView.canScrollVertically(1)) {
            animationView.animate()
                    .alphaBy(0f)
                    .alpha(1f)
                    .setDuration(300)
                    .withStartAction(() -> showAnimation(animationView))
                    .start();

            recyclerView.addOnScrollListener(new ConsentScrollListener(this, recyclerView, animationView));
        }
    }

    private void postAnimationCheck(@NonNull RecyclerView recyclerView, @NonNull LottieAnimationView animationView) {
        // Posting defers the check until the recycler has run its pending layout, so
        // canScrollVertically sees the laid-out items rather than an empty list.
        recyclerView.post(() -> animateIfScrollable(recyclerView, animationView));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_consent, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LottieAnimationView consentAnimation = view.findViewById(R.id.consentAnimation);
        RecyclerView contentRecycler = view.findViewById(R.id.contentList);

        ContentLoader.create(contentRecycler, new ContentListener() {
            @Override
            public void onLoadStarted() {
                if (getActivity() instanceof NewSetupWizardActivity) {
                    ((NewSetupWizardActivity) getActivity()).enableAgreeButton();
                }
            }

            @Override
            public void onLoadFinished() {
            }

            @Override
            public void onLoadError(String message, Throwable error) {
            }

            @Override
            public void onInitialized() {
                postAnimationCheck(contentRecycler, consentAnimation);
            }
        }).setEventLogger(ConsentFragment.this::logEvent)
                .addFlag("RemoteConfig", ConsentFragment::alwaysTrue)
                .build()
                .loadContentAsync();
    }

}
