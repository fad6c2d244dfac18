/*
 * Shows a vertical list of feature cards under a loading animation. newInstance stores the mode,
 * connection flag, payload and a one-shot listener. onViewCreated binds the views and calls
 * loadData, which builds the card data on a background thread and the adapter on the main thread.
 * The loading overlay plays once per view and fades out on the first scroll, or is hidden directly
 * when the list cannot scroll. Package names from onSuccess and onFailure are forwarded to the
 * adapter, and purchase updates are held until the fragment is resumed.
 */
package com.valsalor.netoptimizer.fragments.MainFragments.connectedview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ads.AdManager;

import app.support2.OptionalValue;

import com.airbnb.lottie.LottieAnimationView;
import com.valsalor.netoptimizer.NetOptimizer;
import com.valsalor.netoptimizer.R;
import com.valsalor.netoptimizer.utils.alertdialog.PrivacyPrefs;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import config.ConfigKeys;

import v4.Prefs;

import y4.AppContext;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class ConnectedFragment extends BaseFragment implements ResultCallback {
    private RecyclerView recyclerView;
    private boolean isConnected;
    private ViewShownListener viewShownListener;
    private ConnectedRecyclerViewAdapter adapter;
    private ViewGroup loadingContainer;
    private LottieAnimationView primaryAnimation;
    private LottieAnimationView secondaryAnimation;
    private InstalledAppsReceiver helper;
    private int adapterMode = 0;
    private Object payload;
    /**
     * Holds actions deferred by runWhenResumed; it is drained only in onResume.
     */
    private final Queue<Runnable> pendingActions = new LinkedBlockingQueue<>();
    private boolean animationStarted = false;
    private boolean fadeStarted = false;
    /**
     * Fades the loading overlay on the first scroll callback that reports a non-idle state or any
     * movement.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        private int scrollState = RecyclerView.SCROLL_STATE_IDLE;

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            scrollState = newState;
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            final boolean userDragging = scrollState == RecyclerView.SCROLL_STATE_DRAGGING;
            final boolean stateChanged = scrollState != RecyclerView.SCROLL_STATE_IDLE;
            // onScrolled can also arrive with zero deltas while idle after a layout pass, and that
            // call alone does not start the fade.
            final boolean scrolledDistance = dx != 0 || dy != 0;

            if (userDragging || stateChanged || scrolledDistance) {
                fadeOutLoading();
            }
        }
    };


    /**
     * Runs the action now if resumed, otherwise queues it. Queued actions run in order on the next
     * onResume, and repeated calls queue copies that each run.
     */
    private void runWhenResumed(@NonNull Runnable r) {
        if (isFragmentResumed()) {
            r.run();
        } else {
            pendingActions.offer(r);
        }
    }

    private void runPendingActions() {
        while (pendingActions.size() > 0) {
            Objects.requireNonNull(pendingActions.poll()).run();
        }
    }

    /**
     * Values go straight into fields. Only isConnected is written to and read back from the saved
     * state.
     */
    public static ConnectedFragment newInstance(
            int adapterMode,
            boolean isConnected,
            Object payload,
            ViewShownListener viewShownListener
    ) {
        ConnectedFragment fragment = new ConnectedFragment();
        fragment.adapterMode = adapterMode;
        fragment.isConnected = isConnected;
        fragment.viewShownListener = viewShownListener;
        fragment.payload = payload;
        return fragment;
    }

    private void hideLoading() {
        // The fade's end callback and the delayed finishShow can run after detachment, and this
        // check makes them do nothing then.
        if (!isAdded())
            return;
        primaryAnimation.cancelAnimation();
        secondaryAnimation.cancelAnimation();
        loadingContainer.setVisibility(View.GONE);
    }


    /**
     * Runs in two phases: the card data is built on a background thread from the activity, then
     * the adapter is created and attached on the main thread.
     */
    private void loadData() {
        ThreadHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                // If the fragment is already detached when the work starts, nothing is built.
                if (getActivity() == null)
                    return;

                final FragmentActivity activity = getActivity();
                final List<Data> dataList = new ArrayList<>();

                // The hide card comes first and only when the remote flag is on. The other four
                // cards are always added, in this order.
                if (isFeatureEnabled()) {
                    dataList.add(DataLayout.createHideData(activity));
                }
                dataList.add(DataLayout.createHyperVpnData(activity, null));
                dataList.add(DataLayout.createAppLockData(activity));
                dataList.add(DataLayout.createGamingVpnData(activity));
                dataList.add(DataLayout.createDnsChangerData(activity));


                ThreadHelper.runOnMain(new Runnable() {
                    // Notifies the one-shot listener and clears it, so it fires at most once. If
                    // the list can scroll in neither direction, no scroll will ever fade the
                    // overlay, so it is hidden here.
                    void finishShow() {
                        if (viewShownListener != null) {
                            viewShownListener.onViewShown();
                        }
                        viewShownListener = null;
                        if (recyclerView == null
                                || !recyclerView.canScrollVertically(-1) && !recyclerView.canScrollVertically(1)) {
                            hideLoading();
                        }
                    }

                    @Override
                    public void run() {
                        // The view may have been destroyed, or the fragment detached, while the
                        // data loaded; the result is then dropped.
                        if (recyclerView == null || !isAdded())
                            return;
                        // The second argument stays true until the "isRateCompleted" preference is
                        // set.
                        adapter = new ConnectedRecyclerViewAdapter(
                                ConnectedRecyclerViewAdapter.ScreenMode.fromConnected(isConnected),
                                !Prefs.getBoolean("isRateCompleted", false),
                                adapterMode,
                                payload,
                                AppContext.getAdPlacement(isConnected),
                                dataList,
                                getActivity()
                        );
                        adapter.setFragmentManager(getActivity().getSupportFragmentManager());
                        recyclerView.setHasFixedSize(true);
                        recyclerView.setAdapter(adapter);
                        recyclerView.postDelayed(this::finishShow, 150L);
                        // adapterMode is reset after its first use, so a later view rebuild passes
                        // mode 0.
                        adapterMode = 0;
                    }
                });
            }
        });
    }

    private void bindViews(@NonNull View view) {
        recyclerView = view.findViewById(R.id.recycler_view);
        loadingContainer = view.findViewById(R.id.loadingContainer);
        primaryAnimation = view.findViewById(R.id.viewAnimation);
        secondaryAnimation = view.findViewById(R.id.viewAnimation2);

        recyclerView.setLayoutManager(new LinearLayoutManager(
                getActivity(),
                RecyclerView.VERTICAL,
                false
        ));
        recyclerView.addOnScrollListener(scrollListener);
        // Loading starts at once only if the window already has focus; otherwise
        // onWindowFocusChanged starts it.
        if (hasWindowFocus()) {
            showLoading();
        }
    }

    /**
     * Reads the remote flag through a chain that yields false when there is no activity. The flag
     * counts as on only when its long value is exactly 1, so 0, 2 or any other value gives false.
     */
    private boolean isFeatureEnabled() {
        return OptionalValue.of(getActivity())
                .map(ConnectedFragment::getOptimizer)
                .map(ConnectedFragment::getSettings)
                .map(ConnectedFragment::isEnabledFlag)
                .orElse(false);
    }

    private static NetOptimizer getOptimizer(FragmentActivity activity) {
        // The application must be a NetOptimizer; any other Application type throws
        // ClassCastException.
        return (NetOptimizer) activity.getApplication();
    }


    private static FirebaseRemoteConfigValue getSettings(NetOptimizer optimizer) {
        return optimizer.getValue(ConfigKeys.featureFlagKey());
    }

    private static Boolean isEnabledFlag(FirebaseRemoteConfigValue setting) {
        return setting.asLong() == 1;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Created once per instance, and later attaches reuse it.
        if (helper == null) {
            helper = new InstalledAppsReceiver(this, this);
        }
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.connected_recycler, container, false);
    }

    @Override
    public void onDestroyView() {
        if (recyclerView != null) {
            try {
                // A ConcurrentModificationException from the removal is swallowed so the rest of
                // the teardown still runs.
                recyclerView.removeOnScrollListener(scrollListener);
            } catch (ConcurrentModificationException ignored) {
            }
            recyclerView.setAdapter(null);
        }
        recyclerView = null;
        // Resetting both flags lets the next view play and fade its overlay again.
        animationStarted = false;
        fadeStarted = false;
        // Removes the ad for the placement picked by isConnected, the same placement given to the
        // adapter.
        AdManager.removeAd(AppContext.getAdPlacement(isConnected));
        payload = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPurchaseUpdated() {
        // Purchase changes that arrive while the fragment is not resumed are replayed on resume.
        runWhenResumed(this::refreshAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        runPendingActions();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onViewCreated before loadData uses it.
        outState.putBoolean("isConnected", isConnected);
    }

    @Override
    public void onViewCreated(
            @NonNull View view,
            @Nullable Bundle savedInstanceState
    ) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            isConnected = savedInstanceState.getBoolean("isConnected");
        }
        bindViews(view);
        loadData();
    }

    @Override
    public void onSuccess(String packageName) {
        // Package events that arrive before the adapter exists have no effect.
        if (adapter != null) {
            adapter.onPackageAdded(packageName);
        }
    }

    @Override
    public void onFailure(String packageName) {
        if (adapter != null) {
            adapter.onPackageRemoved(packageName);
        }
    }

    public interface ViewShownListener {
        void onViewShown();
    }

    private void refreshAdapter() {
        // Refreshes only when the privacy check returns false and an adapter exists.
        if (!PrivacyPrefs.shouldShowPrivacyDialog()) {
            if (adapter != null) {
                adapter.refreshHeaderAndProgress();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            showLoading();
    }


    private void fadeOutLoading() {
        // One 300 ms alpha fade, then the views are hidden. fadeStarted keeps this to once per
        // view.
        if (!fadeStarted) {
            ObjectAnimator oa = ObjectAnimator.ofFloat(loadingContainer, "alpha", 1.f, 0.f);
            oa.setDuration(300);
            oa.setInterpolator(new AccelerateDecelerateInterpolator());
            oa.addListener(new AnimatorListenerAdapter() {
                // Once the fade ends, hideLoading stops both animations and takes the container
                // out of layout.
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    hideLoading();
                }
            });
            oa.start();
            fadeStarted = true;
        }
    }

    private void showLoading() {
        // Starts once per view, and only while attached.
        if (!animationStarted && isAdded()) {
            // Both animations start together here and are stopped together in hideLoading.
            primaryAnimation.playAnimation();
            secondaryAnimation.playAnimation();
            animationStarted = true;
        }
    }
}
