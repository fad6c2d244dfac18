/*
 * Shows privacy settings: a policy link, a third-party analytics switch, a personalized-ads
 * switch, a premium entry and consent rows. Row visibility follows purchase state and is
 * recomputed in onCreate and whenever onPurchaseUpdated fires. The privacy options row appears
 * only when the consent SDK reports options as required. Tapping it resets the inherited
 * consentInformation and reruns the app's consent flow.
 */
package com.valsalor.netoptimizer.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import ads.AdHandler;
import app.support2.AppUtils;
import app.support2.OptionalValue;
import app.support2.ViewHelper;
import purchase.RevenueCatPurchaseManager;

import com.syvano.analytics.BgnAnalytics;
import com.syvano.core.ActivityScreenTracker;
import com.valsalor.netoptimizer.NetOptimizer;
import com.valsalor.netoptimizer.R;
import com.valsalor.netoptimizer.utils.alertdialog.PrivacyPrefs;
import com.valsalor.netoptimizer.utils.alertdialog.SpannableUtils;
import com.google.android.ump.ConsentInformation;

public class PrivacyActivity extends com.valsalor.netoptimizer.activities.base.BaseActivity {
    private View premiumRow;
    private View privacyOptionsRow;
    private View consentRow;
    private View personalAdsRow;

    /**
     * The consent row is visible only while the purchase manager reports isActive.
     */
    private void updateConsentRowVisibility() {
        if (RevenueCatPurchaseManager.INSTANCE.isActive()) {
            ViewHelper.show(consentRow);
        } else {
            ViewHelper.setGone(consentRow);
        }
    }

    /**
     * The premium row is hidden once the purchase manager reports isBillable.
     */
    private void updatePremiumRowVisibility() {
        if (RevenueCatPurchaseManager.INSTANCE.isBillable()) {
            ViewHelper.setGone(premiumRow);
        } else {
            ViewHelper.show(premiumRow);
        }
    }

    /**
     * Flips the switch first, so the stored preference and the analytics user_choice both use the
     * new state.
     */
    private void onThirdPartyToggled(SwitchCompat switchBtn, View view) {
        switchBtn.toggle();
        PrivacyPrefs.setThirdPartySdksAllowed(getApplication(), switchBtn.isChecked());
        BgnAnalytics.newEventForKey(getApplicationContext(), "Privacy_screen_third_party_switch").addParam("user_choice",switchBtn.isChecked()).send();
    }

    private void applyPersonalAdsConsent(SwitchCompat switchBtn, AdHandler adHandler) {
        adHandler.setActivityState(this, switchBtn.isChecked());
    }

    /**
     * The switch is toggled even when no AdHandler instance exists; in that case the new state
     * reaches only analytics.
     */
    private void onPersonalAdsToggled(SwitchCompat switchBtn, View view) {
        switchBtn.toggle();
        AppUtils.ifNotNull(AdHandler.getInstance(), adHandler -> applyPersonalAdsConsent(switchBtn, adHandler));
        BgnAnalytics.newEventForKey(getApplication(), "Settings_screen_personal_ads_switch").addParam("user_choice",switchBtn.isChecked()).send();
    }

    private void openPremium(View view) {
        startActivity(new Intent(this, PremiumActivity.class));
    }

    /**
     * Clearing stored consent before refreshConsent makes the consent flow start from scratch.
     */
    private void resetConsent(View view) {
        consentInformation.reset();
        refreshConsent();
    }

    /**
     * Runs the app's consent flow again for this screen.
     */
    protected void refreshConsent() {
        getApplicationAs(NetOptimizer.class).getHelper().onConsentAccepted(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Tracked from attachBaseContext, so the screen view is logged before onCreate runs.
        ActivityScreenTracker.trackScreenView(this, "Privacy_screen_view");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        premiumRow = findViewById(R.id.premiumRow);
        privacyOptionsRow = findViewById(R.id.privacyOptionsRow);
        // Checked once at creation; onPurchaseUpdated does not re-evaluate this row.
        boolean isPrivacyOptionsRequired = consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
        privacyOptionsRow.setVisibility(isPrivacyOptionsRequired ? View.VISIBLE : View.GONE);
        consentRow = findViewById(R.id.consentRow);
        personalAdsRow = findViewById(R.id.personalAdsRow);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        if (getActionBar() != null)
            getActionBar().hide();

        final int linkColor = ContextCompat.getColor(this, R.color.linkColor);

        TextView privacyAgreement = findViewById(R.id.privacyAgreement);
        ViewGroup analyticsGroup = findViewById(R.id.analyticsGroup);
        privacyAgreement.setText(SpannableUtils.buildSpannableText(this, R.string.privacy_policy_info, new int[]{R.string.privacy_policy}, new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                final Intent registerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.publisher.example/privacy/"));
                // Opens the policy only if some app can handle the view intent; the click is
                // logged either way.
                if (registerIntent.resolveActivity(widget.getContext().getPackageManager()) != null) {
                    startActivity(registerIntent);
                }
                BgnAnalytics.newEventForKey(widget.getContext(), "Privacy_screen_privacy_policy_click").send();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Removes the underline; the colour comes from the ForegroundColorSpan passed
                // alongside.
                ds.setUnderlineText(false);
            }
        }, new ForegroundColorSpan(linkColor)));
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        privacyAgreement.setMovementMethod(LinkMovementMethod.getInstance());


        // The group's first child must be a SwitchCompat. Taps on the whole group toggle it
        // through onThirdPartyToggled.
        SwitchCompat analyticsSwitch = (SwitchCompat) analyticsGroup.getChildAt(0);
        analyticsSwitch.setChecked(BgnAnalytics.isThirdPartyInitialized());
        analyticsGroup.setOnClickListener(v -> onThirdPartyToggled(analyticsSwitch, v));

        SwitchCompat personalizedAdsSwitch = findViewById(R.id.personalAdsSwitchBtn);
        // Starts checked according to AdHandler.hasPendingAd, or checked when no handler instance
        // exists.
        personalizedAdsSwitch.setChecked(OptionalValue.of(AdHandler.getInstance()).map(AdHandler::hasPendingAd).orElse(true));
        personalAdsRow.setOnClickListener(v -> onPersonalAdsToggled(personalizedAdsSwitch, v));


        premiumRow.setOnClickListener(this::openPremium);
        privacyOptionsRow.setOnClickListener(this::resetConsent);

        updatePremiumRowVisibility();
        updateConsentRowVisibility();
    }

    @Override
    public void onPurchaseUpdated() {
        updatePremiumRowVisibility();
        updateConsentRowVisibility();
    }
}
