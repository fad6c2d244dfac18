/*
 * First-run welcome screen that animates in its logo, title, button and privacy links, then runs
 * the consent step before moving on. Tapping get started, or a stored "privacyCheck" flag found at
 * creation, calls requestConsentAndContinue. When the app's ConsentHandler reports GDPR applies,
 * it stores the privacy flags, enables third-party analytics and starts the consent flow with a
 * callback to continueAction; otherwise it runs continueAction at once. proceedToNextScreen opens
 * MainActivity if the tutorial was shown, or TutorialActivity if not, and finishes. One Handler
 * holds the delayed animation steps, and its callbacks are cleared in finish, onPause while
 * finishing, and onDestroy.
 */
package com.valsalor.netoptimizer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvano.analytics.BgnAnalytics;
import com.syvano.core.HomeKeyWatcher;
import com.syvano.core.WindowFocusListener;
import com.valsalor.netoptimizer.NetOptimizer;
import com.valsalor.netoptimizer.R;
import app.support2.AppUtils;
import app.consent.ConsentHandler;
import v4.Prefs;

public class WelcomePermissionActivity extends ResumeTrackingActivity implements WindowFocusListener {

    private ImageView logoImage;
    private TextView titleText;
    private TextView subtitleText;
    private TextView getStartedButton;
    private TextView privacyText;

    private Animation fadeInAnimation;
    private Animation titleAnimation;
    private Animation linkAnimation;
    private Animation buttonAnimation;

    private Handler handler;

    /**
     * Makes onResume send "Consent_view" only on this instance's first resume.
     */
    private boolean firstResume2 = true;
    private boolean awaitingConsent = true;

    /**
     * Both consent branches end in proceedToNextScreen through this Runnable.
     */
    private final Runnable continueAction = this::proceedToNextScreen;

    /**
     * The handler comes from the Application object, which must be a NetOptimizer or the cast
     * throws ClassCastException.
     */
    private ConsentHandler getConsentManager() {
        return ((NetOptimizer) getApplication()).getHelper();
    }

    /**
     * Links only the first occurrence of each label. If either label is missing (indexOf gives
     * -1), the plain text is returned with no spans. For example, in "By continuing you accept
     * Terms and Privacy", "Terms" starts at 25, so its spans cover 25 to 30.
     */
    private Spannable buildPrivacyLinks() {
        String content = getString(R.string.welcome_privacy_text);
        String termsLabel = getString(R.string.terms);
        String policyLabel = getString(R.string.privacy);
        int termsIndex = content.indexOf(termsLabel);
        int policyIndex = content.indexOf(policyLabel);
        SpannableStringBuilder spannable = new SpannableStringBuilder(content);
        if (termsIndex < 0 || policyIndex < 0) {
            return spannable;
        }
        // The empty URL is never opened: onClick is overridden to log and open the page. Clicks
        // reach it only because onCreate sets LinkMovementMethod on the text view.
        spannable.setSpan(new URLSpan("") {
            @Override
            public void onClick(View widget) {
                BgnAnalytics.newEventForKey(WelcomePermissionActivity.this, "Consent_PrivacyPolicy_click").send();
                AppUtils.openUrl(WelcomePermissionActivity.this, "https://www.app-vendor.example/privacy/", false);
            }
        }, policyIndex, policyIndex + policyLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new UnderlineSpan(), policyIndex, policyIndex + policyLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Opaque ARGB colour (alpha 0xFF); the same colour is used for the terms label below.
        spannable.setSpan(new ForegroundColorSpan(0xFF89A9FB), policyIndex, policyIndex + policyLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannable.setSpan(new URLSpan("") {
            @Override
            public void onClick(View widget) {
                BgnAnalytics.newEventForKey(WelcomePermissionActivity.this, "Consent_TermsOfUse_click").send();
                AppUtils.openUrl(WelcomePermissionActivity.this, "https://www.app-vendor.example/terms/", false);
            }
        }, termsIndex, termsIndex + termsLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new UnderlineSpan(), termsIndex, termsIndex + termsLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(0xFF89A9FB), termsIndex, termsIndex + termsLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    private void registerConsentListener() {
        ((NetOptimizer) getApplication()).getHelper().onConsentAccepted(this);
    }

    private void loadAnimations() {
        fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.welcome_fade_in);
        titleAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.welcome_title_in);
        linkAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.welcome_link_in);
        buttonAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.welcome_button_in);
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP clears the activities above the target if it is already in the task,
     * and finish() removes this welcome screen.
     */
    private void proceedToNextScreen() {
        Prefs.putBoolean(this, "privacyCheck", true);
        Prefs.putBoolean(this, "privacyCheckV2", true);
        getApplicationAs(NetOptimizer.class).updateAnalyticsState();
        Intent target = Prefs.getBoolean(this, "isTutorialShowed", false) ?
                new Intent(this, MainActivity.class) :
                new Intent(this, TutorialActivity.class);
        startActivity(target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    private void onGetStartedClicked(View v) {
        handleGetStarted();
    }

    /**
     * Logo and subtitle fade in at once, the title at 1200 ms, and the button with the privacy
     * text at 2400 ms. Posting through handler lets finish and onDestroy cancel pending steps.
     */
    private void startEntranceAnimations() {
        logoImage.startAnimation(fadeInAnimation);
        subtitleText.startAnimation(fadeInAnimation);
        logoImage.setVisibility(View.VISIBLE);
        subtitleText.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                titleText.startAnimation(titleAnimation);
                titleText.setVisibility(View.VISIBLE);
            }
        }, 1200);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getStartedButton.startAnimation(buttonAnimation);
                getStartedButton.setVisibility(View.VISIBLE);
                privacyText.setVisibility(View.VISIBLE);
                privacyText.setAnimation(linkAnimation);
            }
        }, 2400);
    }

    private void handleGetStarted() {
        BgnAnalytics.newEventForKey(this, "Consent_GetStarted_click").send();
        requestConsentAndContinue();
    }

    /**
     * Drops the pending animation posts so they don't run on views of a finishing activity.
     */
    @Override
    public void finish() {
        super.finish();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Left empty; WelcomePermissionActivity implements WindowFocusListener and must provide this
     * method.
     */
    @Override
    public void onFocusChanged2(boolean z) {
    }

    /**
     * Not calling super means the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * In the GDPR branch the privacy flags are stored before consent is given, and continueAction
     * is registered with addListener under id 1 before the consent flow opens. The other branch
     * calls removeListener(1) and continues immediately.
     */
    public void requestConsentAndContinue() {
        awaitingConsent = false;
        ConsentHandler consentManager = getConsentManager();
        if (consentManager.isGdprApplicable()) {
            Prefs.putBoolean(this, "privacyCheck", true);
            Prefs.putBoolean(this, "privacyCheckV2", true);
            BgnAnalytics.setThirdPartyEnabled(getApplication(), true);
            consentManager.addListener(true, 1, continueAction::run);
            consentManager.onConsentSwitchClicked(this, "Consent_screen_btn", false, null);
        } else {
            consentManager.removeListener(1);
            continueAction.run();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_permission);
        registerConsentListener();
        HomeKeyWatcher.attachListener(this, this);
        logoImage = findViewById(R.id.logoImage);
        titleText = findViewById(R.id.titleText);
        subtitleText = findViewById(R.id.subtitleText);
        privacyText = findViewById(R.id.privacyLinks);
        getStartedButton = findViewById(R.id.getStartedButton);
        logoImage.setVisibility(View.INVISIBLE);
        titleText.setVisibility(View.INVISIBLE);
        subtitleText.setVisibility(View.INVISIBLE);
        getStartedButton.setVisibility(View.INVISIBLE);
        privacyText.setVisibility(View.INVISIBLE);
        handler = new Handler();
        loadAnimations();
        startEntranceAnimations();
        // A previously stored flag starts the consent step during onCreate, before the privacy
        // text and click listener below are set; the rest of onCreate still runs.
        if (Prefs.getBoolean(this, "privacyCheck", false)) {
            requestConsentAndContinue();
        }
        // The action bar is hidden only if the theme provides one.
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());
        privacyText.setText(buildPrivacyLinks());
        getStartedButton.setOnClickListener(this::onGetStartedClicked);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Callbacks are cleared only when leaving for good, so a temporary pause keeps the staged
        // animations pending.
        if (isFinishing()) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared after the check, so later resumes send nothing.
        if (firstResume2)
            BgnAnalytics.newEventForKey(this, "Consent_view").send();
        firstResume2 = false;
    }
}
