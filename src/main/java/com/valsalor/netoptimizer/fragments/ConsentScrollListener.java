/*
 * Fades out and hides the consent scroll hint once the user has scrolled the list by more than the
 * system touch slop, then stops listening.
 */
package com.valsalor.netoptimizer.fragments;

import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

class ConsentScrollListener extends RecyclerView.OnScrollListener {
    final ConsentFragment consentFragment;
    final RecyclerView recyclerView;
    final LottieAnimationView animationView;
    private final int touchSlop;
    private int totalScrolled;

    ConsentScrollListener(ConsentFragment consentFragment, RecyclerView recyclerView, LottieAnimationView animationView) {
        this.consentFragment = consentFragment;
        this.recyclerView = recyclerView;
        this.animationView = animationView;

        ViewConfiguration configuration = ViewConfiguration.get(recyclerView.getContext());
        touchSlop = configuration.getScaledTouchSlop();

        totalScrolled = 0;
    }

    private static void hideView(LottieAnimationView view) {
        view.setVisibility(View.GONE);
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recycler, int dx, int dy) {
        super.onScrolled(recycler, dx, dy);

        // Sums both directions, so scrolling down 10 px then up 20 px gives 30; with a touch slop
        // of 24 that passes the check below.
        totalScrolled += Math.abs(dy);

        if (totalScrolled > touchSlop) {
            // Removed first so the fade-out starts only once even if more scroll callbacks arrive;
            // the view is set to GONE after the 300 ms fade ends.
            recycler.removeOnScrollListener(this);

            animationView.animate()
                    .alphaBy(1f)
                    .alpha(0f)
                    .setDuration(300)
                    .withEndAction(() -> hideView(animationView))
                    .start();
        }
    }
}
