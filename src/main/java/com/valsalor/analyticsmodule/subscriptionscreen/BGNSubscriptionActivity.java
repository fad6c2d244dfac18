/*
 * Runs a subscription screen with a slide pager and a price panel. onCreate reads slide animation
 * resources and either text resources or text strings from the launching intent, requires their
 * counts to match, and feeds them to a pager whose position is mirrored in a tab strip. Prices
 * from three SKUs looked up through AnalyticsHelper are bound once all three are present, either
 * at creation or when onPurchasesReady fires. onStart and onStop start and stop both a repeating
 * scroll-hint animation with a shimmer and a main-thread handler loop that advances the pager;
 * touching the pager pauses that loop until the finger lifts.
 */
package com.valsalor.analyticsmodule.subscriptionscreen;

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
import com.valsalor.analyticsmodule.AnalyticsHelper;
import com.valsalor.analyticsmodule.BaseBillingActivity;
import com.valsalor.analyticsmodule.Logger;
import com.valsalor.analyticsmodule.PurchaseListener;
import com.valsalor.analyticsmodule.R;
import com.google.android.material.tabs.TabLayout;
import com.romainpiel.shimmer.Shimmer;

import java.util.List;

/**
 * Subscription screen activity.
 *
 */
public class BGNSubscriptionActivity extends BaseBillingActivity implements PurchaseListener
{
    private static final String TAG = "BGNSubscriptionActivity";

    /**
     * Bound to the main looper so the auto-slide runnable changes the pager on the UI thread;
     * stopAutoSlide and startAutoSlide clear every callback and message on it, so any other work
     * posted here would be dropped too.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private SlidePagerAdapter pagerAdapter;
    private final Shimmer shimmer = new Shimmer();
    /**
     * Slide inputs from the intent; after onCreate slideTexts holds the resolved strings and
     * slideTextResources is emptied whenever it was supplied.
     */
    private int[] slideTextResources;
    private String[] slideTexts;
    private int[] slideAnimationResources;
    /**
     * Milliseconds between automatic page advances, 3000 when the extra is absent.
     */
    private long slideChangeDelay;

    @Override
    protected String getAnalyticsSuffix()
    {
        return "";
    }

    @Override
    protected String getScreenName()
    {
        return "sub_screen";
    }

    /**
     * Account hold, grace period and paused subscription each close the screen right away after
     * logging.
     */
    @Override
    protected void onAccountHold(Purchase purchase)
    {
        Logger.i(TAG, "Account hold is detected, finishing...");
        finish();
    }

    @Override
    protected void onGracePeriod(Purchase purchase)
    {
        Logger.i(TAG, "Grace period is detected, finishing...");
        finish();
    }

    @Override
    protected void onSubscriptionPause(Purchase purchase)
    {
        Logger.i(TAG, "Subscription pause is detected, finishing...");
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        slideTextResources = getIntent().getIntArrayExtra("com.valsalor.analyticsmodule.SLIDE_TEXT_RESOURCES");
        slideAnimationResources = getIntent().getIntArrayExtra("com.valsalor.analyticsmodule.SLIDE_ANIMATION_RESOURCES");
        slideTexts = getIntent().getStringArrayExtra("com.valsalor.analyticsmodule.SLIDE_TEXT_STRINGS");
        slideChangeDelay = getIntent().getLongExtra("com.valsalor.analyticsmodule.SLIDE_CHANGE_DELAY", 3000L);

        // Animations are mandatory; a null or empty array aborts creation with an exception.
        if(slideAnimationResources == null || slideAnimationResources.length == 0)
            throw new UnsupportedOperationException(
                    "This activity must be called via BGNSubscriptionStarter, defining the animation resources.");

        // Texts may come as resource ids or as plain strings; creation aborts only when both are
        // missing or empty.
        if((slideTextResources == null || slideTextResources.length == 0) && (slideTexts == null || slideTexts.length == 0))
            throw new UnsupportedOperationException(
                    "This activity must be called via BGNSubscriptionStarter, defining the texts or text resources.");

        // Resource ids take priority over strings when both are given: 3 animations with 3 text
        // ids and 5 strings passes this check, and the 5 strings are then replaced by the resolved
        // ids.
        int textCount = slideTextResources != null ? slideTextResources.length : slideTexts.length;
        if(textCount != slideAnimationResources.length)
            throw new UnsupportedOperationException(
                    "The texts and animations count must be the same.");

        // Resolves each id to its string so the pager only ever receives strings.
        if(slideTextResources != null)
        {
            slideTexts = new String[slideTextResources.length];
            for(int i = 0; i < slideTextResources.length; i++)
            {
                slideTexts[i] = getString(slideTextResources[i]);
            }

            slideTextResources = new int[0];
        }

        setContentView(R.layout.activity_subscription);
        ViewPager pager = findViewById(R.id.slide_pager);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // The pager is set up before prices are looked up, so the slides appear even when SKU
        // details are not known yet.
        setupPager(pager, tabLayout);
        SkuDetails weeklySku = AnalyticsHelper.getSkuDetails(AnalyticsHelper.getWeeklySku());
        SkuDetails monthlySku = AnalyticsHelper.getSkuDetails(AnalyticsHelper.getMonthlySku());
        SkuDetails trialSku = AnalyticsHelper.getSkuDetails(AnalyticsHelper.getTrialSku());

        // Binding waits for onPurchasesReady when any of the three SKUs is still unknown.
        if(weeklySku != null && monthlySku != null && trialSku != null)
        {
            bindSkuDetails(weeklySku, monthlySku, trialSku);
        }
    }

    @Override
    protected void onDestroy()
    {
        AnalyticsHelper.onSubscriptionScreenDestroyed();
        super.onDestroy();
    }

    @Override
    public void onPurchasesReady(List<SkuDetails> list)
    {
        // Ignores the passed list and looks the three SKUs up again by id; if any is still missing
        // it logs a stack trace at debug level instead of binding.
        SkuDetails weeklySku = AnalyticsHelper.getSkuDetails(AnalyticsHelper.getWeeklySku());
        SkuDetails monthlySku = AnalyticsHelper.getSkuDetails(AnalyticsHelper.getMonthlySku());
        SkuDetails trialSku = AnalyticsHelper.getSkuDetails(AnalyticsHelper.getTrialSku());

        if(weeklySku != null && monthlySku != null && trialSku != null)
        {
            bindSkuDetails(weeklySku, monthlySku, trialSku);
        }
        else
        {
            Logger.d(TAG, "Something is horribly wrong here.", new Throwable());
        }
    }

    @Override
    public void onPurchasesUpdated(boolean freeTrialEligible, boolean monthlyEligible)
    {
        // Finishes only when freeTrialEligible is true; monthlyEligible is not consulted.
        if(freeTrialEligible)
        {
            //User purchased, kill this screen.
            Logger.log(TAG, "User just subscribed, finishing...");
            finish();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Both animations restart on each onStart and are halted in onStop, so they run only while
        // the screen is visible.
        startScrollHintWhenAttached();
        startAutoSlide();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        stopScrollHint();
        stopAutoSlide();
    }

    /**
     * Click handlers wired in setupButtons; each hands the activity to AnalyticsHelper, and the
     * terms button and terms link call the same method.
     */
    private void showPrivacy(View view)
    {
        AnalyticsHelper.openPrivacyPolicy(BGNSubscriptionActivity.this);
    }

    private void onTermsClick(View view)
    {
        AnalyticsHelper.openTermsOfService(BGNSubscriptionActivity.this);
    }

    private void onRestoreClick(View view)
    {
        AnalyticsHelper.restorePurchases(BGNSubscriptionActivity.this);
    }

    private void onTermsTextClick(View view)
    {
        AnalyticsHelper.openTermsOfService(BGNSubscriptionActivity.this);
    }

    private void startScrollHintAnimation(View view)
    {
        // Limits the bounce to the free space in the parent: with a 40 px dimension and a parent
        // 30 px taller than the view, the view travels 30 px; a zero height on either, as before
        // layout, keeps the dimension value.
        ViewGroup vg = (ViewGroup) view.getParent();
        float maxScroll = getResources().getDimension(R.dimen.scroll_hint_translation);
        if(vg != null && vg.getHeight() > 0 && view.getHeight() > 0)
            maxScroll = Math.min((vg.getHeight() - view.getHeight()), maxScroll);
        // Moves the view up by maxScroll and back endlessly, 300 ms each way; the shimmer starts
        // alongside and both are cancelled in stopScrollHint.
        TranslateAnimation animation = new TranslateAnimation(0f, 0f, 0f, -maxScroll);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setDuration(300);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        view.startAnimation(animation);
        shimmer.start(findViewById(R.id.shimmer_text));
    }


    /**
     * The SKU passed as weeklySku fills the views named yearly and monthlySku fills those named
     * weekly, while trialSku supplies the formatted price for terms_text. Buttons get their click
     * listeners only here, so they stay unwired until a bind succeeds.
     */
    private void bindSkuDetails(SkuDetails weeklySku, SkuDetails monthlySku, SkuDetails trialSku)
    {
        TextView priceText = findViewById(R.id.price_text);
        TextView periodText = findViewById(R.id.period_text);
        TextView priceTextYearly = findViewById(R.id.price_text_yearly);
        TextView priceTextWeekly = findViewById(R.id.price_text_weekly);
        TextView periodTextWeekly = findViewById(R.id.period_text_weekly);
        TextView priceTextDescWeekly = findViewById(R.id.price_text_desc_weekly);
        TextView periodTextTrialDesc = findViewById(R.id.trial_description_text);
        TextView termsText = findViewById(R.id.terms_text);
        String trialPriceText = AnalyticsHelper.getFormattedPrice(trialSku);
        String priceStringYearly = AnalyticsHelper.getPriceString(this, weeklySku);
        String periodStringYearly = AnalyticsHelper.getPeriodString(this, weeklySku);
        String priceStringWeekly = AnalyticsHelper.getPriceString(this, monthlySku);
        String periodStringWeekly = AnalyticsHelper.getPeriodString(this, monthlySku);
        //The trial description is shown only when the second plan's price text is the free trial text.
        if(priceStringWeekly.equals(getString(R.string.free_trial)))
            periodTextTrialDesc.setText(getString(R.string.trial_description, AnalyticsHelper.getFormattedPrice(monthlySku)));
        else
            periodTextTrialDesc.setVisibility(View.GONE);

        priceText.setText(priceStringYearly);
        // A period string of the form "price / period" is split across two views, so "4.99 / week"
        // puts "4.99" in price_text_yearly and "week" in period_text; any other shape, including
        // two separators, leaves both views unchanged.
        if(periodStringYearly.contains(" / "))
        {
            String[] split = TextUtils.split(periodStringYearly, " / ");
            if(split != null && split.length == 2)
            {
                priceTextYearly.setText(split[0]);
                periodText.setText(split[1]);
            }
        }

        // Same split for the second plan, into price_text_desc_weekly and period_text_weekly.
        priceTextWeekly.setText(priceStringWeekly);
        if(periodStringWeekly.contains(" / "))
        {
            String[] split = TextUtils.split(periodStringWeekly, " / ");
            if(split != null && split.length == 2)
            {
                priceTextDescWeekly.setText(split[0]);
                periodTextWeekly.setText(split[1]);
            }
        }

        termsText.setText(trialPriceText);
        setupButtons();
    }

    private void setupButtons()
    {
        findViewById(R.id.privacy_button).setOnClickListener(this::showPrivacy);
        findViewById(R.id.terms_button).setOnClickListener(this::onTermsClick);
        findViewById(R.id.restore_button).setOnClickListener(this::onRestoreClick);
        findViewById(R.id.terms_link).setOnClickListener(this::onTermsTextClick);
    }


    @SuppressLint("ClickableViewAccessibility")
    private void setupPager(ViewPager pager, TabLayout tabLayout)
    {
        SlidePagerAdapter pagerAdapter = new SlidePagerAdapter(getSupportFragmentManager(),
                slideAnimationResources, slideTexts);

        this.pagerAdapter = pagerAdapter;

        // One tab per slide, so a tab index equals a slide index.
        for(int i = 0; i < pagerAdapter.getSlideCount(); i++)
        {
            tabLayout.addTab(tabLayout.newTab());
        }

        TabLayout.Tab tabLayoutTab = tabLayout.getTabAt(0);
        // onCreate guarantees at least one slide, so tab 0 exists here.
        tabLayoutTab.select();

        // The listener only toggles auto-slide and returns false, so the pager still handles the
        // swipe itself.
        pager.setOnTouchListener(touchListener);
        pager.setAdapter(pagerAdapter);
        // Start far into the looping pager so the user can also swipe backwards
        pager.setCurrentItem(pagerAdapter.getSlideCount() * 1000, false);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrollStateChanged(int arg0) {}

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {}

            @Override
            public void onPageSelected(int index)
            {
                // Maps the large pager position back to a tab: with 4 slides the start position
                // 4000 selects tab 0 and 4001 selects tab 1.
                TabLayout.Tab tabLayoutTab = tabLayout.getTabAt(index % pagerAdapter.getSlideCount());
                if(tabLayoutTab != null)
                    tabLayoutTab.select();
            }
        });
    }

    private final View.OnTouchListener touchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            // DOWN and MOVE count as touching; UP, CANCEL and every other action count as
            // released.
            boolean currentTouching = motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE;

            // Auto-slide changes only on a transition, so a stream of MOVE events stops it once
            // and lifting the finger restarts it once.
            if(currentTouching != touching)
            {
                if(currentTouching)
                {
                    stopAutoSlide();
                }
                else
                {
                    startAutoSlide();
                }
            }
            touching = currentTouching;

            return false;
        }
    };

    private void startScrollHintWhenAttached()
    {
        final View scrollHint = findViewById(R.id.scroll_hint);
        final Runnable startRunnable = () -> startScrollHintAnimation(scrollHint);

        // Starts now if already attached; otherwise on first attach, after which the listener
        // removes itself so later reattachments do not start a second animation.
        if(ViewCompat.isAttachedToWindow(scrollHint))
        {
            startRunnable.run();
        }
        else
        {
            scrollHint.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
            {
                @Override
                public void onViewAttachedToWindow(View view)
                {
                    startRunnable.run();
                    view.removeOnAttachStateChangeListener(this);
                }

                @Override
                public void onViewDetachedFromWindow(View view) {}
            });
        }
    }

    /**
     * Last touch state seen by touchListener, compared against each new event.
     */
    private boolean touching = false;
    /**
     * Keeps startAutoSlide from stacking a second loop; only stopAutoSlide resets it.
     */
    private boolean autoSlideScheduled = false;

    private void startAutoSlide()
    {
        if(autoSlideScheduled)
            return;

        final ViewPager slidePager = findViewById(R.id.slide_pager);
        // Clears leftover callbacks first so at most one advancing loop exists.
        handler.removeCallbacksAndMessages(null);

        // Records whether the post succeeded; the runnable reposts itself after each step, so with
        // the default 3000 ms the pager moves one page every 3 seconds until stopAutoSlide.
        autoSlideScheduled = handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                slidePager.setCurrentItem(slidePager.getCurrentItem() + 1, true);
                handler.postDelayed(this, slideChangeDelay);
            }
        }, slideChangeDelay);
    }

    private void stopScrollHint()
    {
        View scrollHint = findViewById(R.id.scroll_hint);

        scrollHint.clearAnimation();
        shimmer.cancel();
    }

    private void stopAutoSlide()
    {
        // Removing all callbacks ends the self-reposting runnable; clearing the flag lets the next
        // startAutoSlide schedule it again.
        handler.removeCallbacksAndMessages(null);
        autoSlideScheduled = false;
    }
}
