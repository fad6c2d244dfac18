/*
 * Runs a subscription screen: a looping slide pager kept in step with a TabLayout, an arrow
 * animation, monthly, yearly and lifetime price labels, and buttons that hand off to
 * BGNPurchaseSettings. onCreate reads the slide animations, texts and delay from the launching
 * intent, rejects inconsistent input, builds the pager and shows prices if all three SKU details
 * are already available; onPurchasesReady retries the prices once billing data arrives. onStart
 * and onStop pair up to start and stop the arrow animation and the auto-scroll. The auto-scroll
 * shares one main-thread handler and the touchActive and autoScrollScheduled flags with the
 * pager's touch listener. The screen finishes itself when the premium state changes or when
 * account hold, grace period or pause is reported.
 */
package com.syvano.purchases.subscriptionscreen;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.syvano.purchases.BGNPurchaseActivity;
import com.syvano.purchases.BGNPurchaseSettings;
import com.syvano.purchases.R;
import com.syvano.utils.DisplayUtils;
import com.google.android.material.tabs.TabLayout;
import com.romainpiel.shimmer.a_2;

import java.util.List;

import app.support2.Logger;

/**
 * The subscription screen activity responsible for handling the
 * interactions and purchase state.
 */
public class BGNSubscriptionActivity extends BGNPurchaseActivity {
    /**
     * Bound to the main looper so the auto-scroll runnable calls setCurrentItem on the UI thread;
     * it posts only auto-scroll work, which is why clearing all its callbacks is used to cancel
     * scrolling.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Started through j in startSlideAnimation and stopped through h in stopAnimations.
     */
    private final a_2 shimmer = new a_2();
    // Pauses the automatic slide change while the user touches the pager.
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // DOWN and MOVE count as touching; every other action, such as UP or CANCEL, counts as
            // released.
            boolean touchActive = motionEvent.getAction() == MotionEvent.ACTION_DOWN ||
                    motionEvent.getAction() == MotionEvent.ACTION_MOVE;
            // Only a change of state acts, so a stream of MOVE events does not keep cancelling the
            // timer, and a release restarts the full delay.
            if (touchActive != BGNSubscriptionActivity.this.touchActive) {
                if (touchActive) {
                    stopAutoScroll();
                } else {
                    startAutoScroll();
                }
            }

            BGNSubscriptionActivity.this.touchActive = touchActive;
            // Returning false leaves the event unconsumed, so the pager still handles the swipe
            // itself.
            return false;
        }
    };
    /**
     * Final slide strings handed to the adapter; when resource ids are supplied, onCreate replaces
     * this with the resolved strings.
     */
    private String[] slideTexts;
    /**
     * Emptied once onCreate has resolved the ids into slideTexts.
     */
    private int[] textResourceIds;
    private int[] animationResources;
    private SlidePagerAdapter pagerAdapter;
    /**
     * Milliseconds between automatic page changes, 3000 unless the intent overrides it.
     */
    private long slideChangeDelay;
    private boolean touchActive = false;
    /**
     * Set from postDelayed's result, so a second startAutoScroll while a post is pending does
     * nothing; stopAutoScroll clears it.
     */
    private boolean autoScrollScheduled = false;

    private void onTermsClick(View view) {
        BGNPurchaseSettings.handleTermsClick(this);
    }

    private void onContinueClick(View view) {
        BGNPurchaseSettings.handleContinueClick(this);
    }

    private void onPrivacyClick(View view) {
        BGNPurchaseSettings.handlePrivacyClick(this);
    }

    private void onCloseClick(View view) {
        BGNPurchaseSettings.handleContinueClick(this);
    }

    private void startSlideAnimation(final View arrowView) {
        // The animated view's parent is needed to check for a measured height.
        ViewGroup viewAnimationParentedView = (ViewGroup) arrowView.getParent();
        // The default lift is 3 dp passed through DisplayUtils.dpToPx.
        int topMargin = DisplayUtils.dpToPx(this, 3.0F);

        // If the parent or the view hasn't been measured yet,
        // simply use the default animation distance.
        // Otherwise, limit the distance so the view stays within the parent's height.
        if (viewAnimationParentedView == null ||
                viewAnimationParentedView.getHeight() <= 0 ||
                arrowView.getHeight() <= 0) {
            topMargin = DisplayUtils.dpToPx(this, 3.0F);
        } else {
            // Clamps the lift to the free space above the arrow: with a 40 px parent, a 36 px
            // arrow and a 6 px default, the arrow moves 4 px.
            topMargin = Math.min(viewAnimationParentedView.getHeight() -
                    arrowView.getHeight(), topMargin);
        }

        // Moving up the arrow.
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0,
                -topMargin);
        // Animate it forever.
        animation.setRepeatCount(Animation.INFINITE);
        // Reverse the direction on each repeat.
        animation.setRepeatMode(Animation.REVERSE);
        // Each leg takes 300 ms, and REVERSE makes the next leg return the arrow, so one
        // up-and-down bounce lasts 600 ms.
        animation.setDuration(300);
        // Start the animation at slow pace and ends it slowly too.
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        // Start the animation.
        arrowView.startAnimation(animation);

        // Launch the shimmer effect.
        shimmer.j(findViewById(R.id.e));
    }

    /**
     * Called from onCreate and again from onPurchasesReady, so it must tolerate running twice on
     * the same views.
     */
    private void showPrices(SkuDetails monthlySku, SkuDetails yearlySku, SkuDetails lifetimeSku) {
        // Monthly
        TextView monthlyPriceTextView = findViewById(R.id.u);
        TextView monthlyPriceTextViewValue = findViewById(R.id.v);
        TextView monthlyPriceTextViewUnit = findViewById(R.id.w);

        // Yearly
        TextView yearlyPriceTextView = findViewById(R.id.q);
        TextView yearlyPriceTextViewValue = findViewById(R.id.r);
        TextView yearlyPriceTextViewUnit = findViewById(R.id.s);

        // Lifetime.
        TextView lifetimePriceOldTextView = findViewById(R.id.t);
        TextView lifetimePriceTextView = findViewById(R.id.p);

        String lifetimePrice = BGNPurchaseSettings.getFormattedPrice(lifetimeSku);
        String monthlyPrice = BGNPurchaseSettings.getPriceLabel(this, monthlySku);
        String monthlyPeriodPerMonth = BGNPurchaseSettings.getPeriodPriceLabel(this, monthlySku);
        String yearlyPrice = BGNPurchaseSettings.getPriceLabel(this, yearlySku);
        String yearlyPeriodPerYear = BGNPurchaseSettings.getPeriodPriceLabel(this, yearlySku);

        monthlyPriceTextView.setText(monthlyPrice);
        // A period label such as "a / b" is split so the first part goes to the unit view and the
        // second to the value view; labels without exactly two parts leave both views unchanged.
        if (monthlyPeriodPerMonth.contains(" / ")) {
            String[] splitPeriodNUnit = TextUtils.split(monthlyPeriodPerMonth, " / ");
            if (splitPeriodNUnit != null && splitPeriodNUnit.length == 2) {
                monthlyPriceTextViewUnit.setText(splitPeriodNUnit[0]);
                monthlyPriceTextViewValue.setText(splitPeriodNUnit[1]);
            }
        }

        // The old lifetime label is shown only when the yearly price label equals the R.string.n
        // text, filled into R.string.w with the yearly formatted price; otherwise it is hidden.
        if (!yearlyPrice.equals(getString(R.string.n))) {
            lifetimePriceOldTextView.setVisibility(View.GONE);
        } else {
            lifetimePriceOldTextView.setText(getString(R.string.w, BGNPurchaseSettings.getFormattedPrice(yearlySku)));
        }

        yearlyPriceTextView.setText(yearlyPrice);
        if (yearlyPeriodPerYear.contains(" / ")) {
            String[] splitPeriodNUnit = TextUtils.split(yearlyPeriodPerYear, " / ");
            if (splitPeriodNUnit != null && splitPeriodNUnit.length == 2) {
                yearlyPriceTextViewUnit.setText(splitPeriodNUnit[0]);
                yearlyPriceTextViewValue.setText(splitPeriodNUnit[1]);
            }
        }

        lifetimePriceTextView.setText(lifetimePrice);

        // Click listeners are attached only here, so the buttons respond only after showPrices has
        // run; setOnClickListener replaces earlier listeners, so repeated calls do not stack them.
        bindButtonClicks();
    }

    private void bindButtonClicks() {
        findViewById(R.id.f).setOnClickListener(this::onTermsClick);
        findViewById(R.id.b).setOnClickListener(this::onContinueClick);
        findViewById(R.id.a).setOnClickListener(this::onPrivacyClick);
        findViewById(R.id.c).setOnClickListener(this::onCloseClick);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupPager(ViewPager viewPager, TabLayout tabLayout) {
        pagerAdapter = new SlidePagerAdapter(getSupportFragmentManager(),
                animationResources, slideTexts);

        // The tab count equals the slide count, so page indices can be mapped onto tabs with a
        // modulo.
        int slideCount = pagerAdapter.getSlideCount();

        for (int i = 0; i < slideCount; ++i) {
            tabLayout.e(tabLayout.z());
        }

        tabLayout.x(0).l();
        viewPager.setOnTouchListener(touchListener);
        viewPager.setAdapter(pagerAdapter);
        // Start far from the first item so the pager can be scrolled in both directions.
        viewPager.setCurrentItem(slideCount * 1000, false);
        viewPager.addOnPageChangeListener(new ViewPager.j_2() {
            @Override
            public void a(int i, float v, int i1) {
                // no-op
            }

            @Override
            public void b(int i) {
                // no-op
            }

            @Override
            public void c(int i) {
                // Reduces the unbounded page index to a tab index, e.g. page 4005 with 4 slides
                // selects tab 1; a null result is skipped.
                TabLayout.g_2 tab = tabLayout.x(i % pagerAdapter.getSlideCount());
                if (tab != null) {
                    tab.l();
                }
            }
        });
    }

    /**
     * Called from every onStart, so the arrow restarts after each stop.
     */
    private void startArrowAnimationWhenAttached() {
        final View arrowView = findViewById(R.id.d);
        Runnable startAnimationRunnable = () -> startSlideAnimation(arrowView);

        // Whether the animation is started immediately or later,
        // depends if the view is already attached to the window or not.
        if (ViewCompat.isAttachedToWindow(arrowView)) {
            startAnimationRunnable.run();
        } else {
            // Start the animation when attached to the window.
            arrowView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    startAnimationRunnable.run();
                    // The listener removes itself after the first attach, so the animation starts
                    // once per call rather than on every reattach.
                    v.removeOnAttachStateChangeListener(this);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // This listener is only interested in the first attached state.
                }
            });
        }
    }

    private void startAutoScroll() {
        // If the pager is touched when onStart runs, scrolling still starts, and the next release
        // then sees no state change until a new touch.
        if (!autoScrollScheduled) {
            final ViewPager pager = findViewById(R.id.l);
            handler.removeCallbacksAndMessages(null);
            // The runnable reposts itself after each page advance, so scrolling continues until
            // stopAutoScroll removes it; the first advance comes one full delay after the start.
            autoScrollScheduled = handler.postDelayed(new Runnable() {
                public void run() {
                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                    handler.postDelayed(this, slideChangeDelay);
                }
            }, slideChangeDelay);
        }
    }

    /**
     * clearAnimation ends the infinite arrow translation started in startSlideAnimation.
     */
    private void stopAnimations() {
        findViewById(R.id.d).clearAnimation();
        shimmer.h();
    }

    private void stopAutoScroll() {
        handler.removeCallbacksAndMessages(null);
        autoScrollScheduled = false;
    }

    /**
     * This callback and the two after it each log a warning and close the screen; the purchase
     * argument is not read.
     */
    @Override
    protected void onAccountHoldDetected(Purchase acknowledgedPurchase) {
        Logger.logWarning("BGNSubscriptionActivity", "Account hold is detected, finishing...");
        finish();
    }

    @Override
    protected void onGracePeriodDetected(Purchase newPurchase) {
        Logger.logWarning("BGNSubscriptionActivity", "Grace period is detected, finishing...");
        finish();
    }

    @Override
    protected void onSubscriptionPauseDetected(Purchase newPurchase) {
        Logger.logWarning("BGNSubscriptionActivity", "Subscription pause is detected, finishing...");
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The locals alias the fields so the checks below can test the intent values directly.
        int[] stringResIds = textResourceIds = getIntent()
                .getIntArrayExtra("com.example.analyticsmodule.SLIDE_TEXT_RESOURCES");
        int[] animationResources = this.animationResources = getIntent()
                .getIntArrayExtra("com.example.analyticsmodule.SLIDE_ANIMATION_RESOURCES");
        String[] stringTexts = slideTexts = getIntent()
                .getStringArrayExtra("com.example.analyticsmodule.SLIDE_TEXT_STRINGS");
        slideChangeDelay = getIntent()
                .getLongExtra("com.example.analyticsmodule.SLIDE_CHANGE_DELAY", 3000L);
        // Every slide needs an animation, so a missing or empty animation array stops the
        // activity.
        if (animationResources == null || animationResources.length == 0) {
            throw new UnsupportedOperationException("This activity must be called via " +
                    "BGNSubscriptionStarter, defining the animation resources.");
        }

        // At least one text source is required; resource ids take precedence over literal strings
        // when both are given.
        if ((stringResIds == null || stringResIds.length == 0) &&
                (stringTexts == null || stringTexts.length == 0)) {
            throw new UnsupportedOperationException("This activity must be called via " +
                    "BGNSubscriptionStarter, defining the texts or text resources.");
        }

        // When resource ids are null, the strings are used for the count, and the previous check
        // guarantees they are non-null: for example, 3 strings with 3 animations pass, and 3
        // strings with 2 animations throw.
        if ((stringResIds != null ? stringResIds.length : stringTexts.length) != animationResources.length) {
            throw new UnsupportedOperationException("The texts and animations count must be the same.");
        }

        // Texts are resolved before setupPager, because the adapter is built from slideTexts.
        if (stringResIds != null) {
            stringTexts = slideTexts = new String[stringResIds.length];
            // Resolve the text resources into strings.
            for (int i = 0; i < textResourceIds.length; i++) {
                stringTexts[i] = getString(stringResIds[i]);
            }
            textResourceIds = new int[0];
        }

        // Set the content view.
        setContentView(R.layout.a);

        // The view lookups need the layout, so this must follow setContentView.
        setupPager(findViewById(R.id.l), findViewById(R.id.o));

        SkuDetails monthlySku = BGNPurchaseSettings.getSkuDetails(BGNPurchaseSettings.getMonthlySku());
        SkuDetails yearlySku = BGNPurchaseSettings.getSkuDetails(BGNPurchaseSettings.getYearlySku());
        SkuDetails lifetimeSku = BGNPurchaseSettings.getSkuDetails(BGNPurchaseSettings.getLifetimeSku());

        // If any SKU detail is still missing, the labels keep their layout values until
        // onPurchasesReady succeeds.
        if (monthlySku != null && yearlySku != null &&
                lifetimeSku != null) {
            // Prices are shown only when all SKU details are available.
            showPrices(monthlySku, yearlySku, lifetimeSku);
        }
    }

    @Override
    protected void onDestroy() {
        // Settings are notified before super.onDestroy runs.
        BGNPurchaseSettings.onSubscriptionScreenDestroyed();
        super.onDestroy();
    }

    @Override
    public void onPurchasesReady(List<SkuDetails> inAppSkuDetailsList) {
        // The list argument is ignored; the three SKUs are looked up again through
        // BGNPurchaseSettings.
        SkuDetails monthlySku = BGNPurchaseSettings.getSkuDetails(BGNPurchaseSettings.getMonthlySku());
        SkuDetails yearlySku = BGNPurchaseSettings.getSkuDetails(BGNPurchaseSettings.getYearlySku());
        SkuDetails lifetimeSku = BGNPurchaseSettings.getSkuDetails(BGNPurchaseSettings.getLifetimeSku());

        if (monthlySku != null && yearlySku != null &&
                lifetimeSku != null) {
            // Prices are shown only when all SKU details are available.
            showPrices(monthlySku, yearlySku, lifetimeSku);
        } else {
            // The new Throwable only supplies a stack trace for the log entry.
            Logger.logErrorWithThrowable("BGNSubscriptionActivity", "Something is horribly wrong here.", new Throwable());
        }
    }

    @Override
    public void onPurchasesUpdated(boolean premiumStateChanged, boolean premiumState) {
        // The screen closes on any premium state change, whichever way premiumState went; calls
        // without a change leave it open.
        if (premiumStateChanged) {
            Logger.logInfo("BGNSubscriptionActivity", "User just subscribed, finishing...");
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        startArrowAnimationWhenAttached();
        startAutoScroll();
    }

    @Override
    protected void onStop() {
        // Both the animations and the auto-scroll stop while the screen is not visible, and
        // onStart restarts them.
        super.onStop();
        stopAnimations();
        stopAutoScroll();
    }

    @Override
    protected String getAnalyticsPrefix() {
        return "";
    }

    @Override
    protected String getSourceTag() {
        return "sub_screen";
    }
}
