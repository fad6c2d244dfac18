/*
 * Runs the first-run consent step. onCreate places a ConsentFragment in the container, binds the
 * agree button and calls the consent handler's onConsentAccepted. Tapping agree logs a click event
 * and runs handleConsentAgreed. When GDPR applies, that method stores the privacy flags, enables
 * third-party analytics and registers finishRunnable as listener 1 before opening the consent
 * switch flow, so setup ends when the handler invokes that listener. Otherwise it removes listener
 * 1 and finishes at once. finishSetup starts the tutorial or the main screen, depending on a
 * stored preference.
 */
package com.valsalor.netoptimizer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvano.analytics.BgnAnalytics;
import com.syvano.core.BgnBaseActivity;
import com.valsalor.netoptimizer.NetOptimizer;
import com.valsalor.netoptimizer.R;
import com.valsalor.netoptimizer.fragments.ConsentFragment;

import app.consent.ConsentHandler;
import v4.Prefs;
import app.support2.AppUtils;

public class NewSetupWizardActivity extends BgnBaseActivity {
    private FrameLayout contentContainer;

    private boolean isFirstConsentPassed = false;
    /**
     * Cleared once the user agrees.
     */
    private boolean consentPending = true;

    private void finishSetup() {
        // Both privacy flags are written here too, so the non-GDPR path also ends with them set to
        // true.
        Prefs.putBoolean(this, "privacyCheck", true);
        Prefs.putBoolean(this, "privacyCheckV2", true);
        getApplicationAs(NetOptimizer.class).updateAnalyticsState();

        // A missing preference counts as not shown, so a first run goes to TutorialActivity.
        boolean isTutorialShown = Prefs.getBoolean(this, "isTutorialShowed", false);
        Intent mainIntent;

        if (!isTutorialShown) {
            mainIntent = new Intent(this, TutorialActivity.class);
        } else {
            mainIntent = new Intent(this, MainActivity.class);
        }

        // The target is started with CLEAR_TOP, and the wizard then finishes itself so it does not
        // stay in the back stack.
        startActivity(mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    /**
     * A single Runnable that is used both as the consent listener and as the direct call, so both
     * paths run the same finishSetup.
     */
    private final Runnable finishRunnable = this::finishSetup;

    private static void setAgreeButtonText(TextView agreeButton) {
        agreeButton.setText(R.string.agree_text_splash);
    }

    private void bindAgreeButton(TextView agreeButton) {
        agreeButton.setOnClickListener(this::onButtonClick);
        setAgreeButtonText(agreeButton);
    }

    private void handleConsentAgreed() {
        consentPending = false;
        ConsentHandler consentHandler = getApplicationAs(NetOptimizer.class).getHelper();

        if (consentHandler.isGdprApplicable()) {
            Prefs.putBoolean(this, "privacyCheck", true);
            Prefs.putBoolean(this, "privacyCheckV2", true);
            BgnAnalytics.setThirdPartyEnabled(getApplication(), true);

            // Setup does not finish here; finishSetup runs only when the handler invokes listener
            // 1, the same key that the else branch removes.
            consentHandler.addListener(true, 1, finishRunnable::run);

            consentHandler.onConsentSwitchClicked(this, "Consent_screen_btn", false, null);
        } else {
            consentHandler.removeListener(1);
            finishRunnable.run();
        }
    }


    /**
     * Public so code outside this class can enable the button; the text is set only when the view
     * is a TextView, but alpha and enabled apply to any view.
     */
    public void enableAgreeButton() {
        View agreeButton = findViewById(R.id.agree_button);
        AppUtils.runIfInstance(agreeButton, TextView.class, NewSetupWizardActivity::setAgreeButtonText);
        agreeButton.setAlpha(1f);
        agreeButton.setEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Back sends the task to the background, so the consent step cannot be skipped by pressing
        // back.
        moveTaskToBack(true);
    }

    public void onButtonClick(View view) {
        BgnAnalytics.newEventForKey(this, "ConsentV2_agree_click").send();
        handleConsentAgreed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyInsetsLayoutAsync(R.layout.activity_new_setup_wizard, true);

        contentContainer = findViewById(R.id.content_container);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(contentContainer.getId(), new ConsentFragment(), ConsentFragment.class.getName())
                .commit();

        // Binds the click handler and the text only when the view is a TextView.
        AppUtils.runIfInstance((TextView) findViewById(R.id.agree_button), TextView.class, this::bindAgreeButton);

        ConsentHandler consentHandler = getApplicationAs(NetOptimizer.class).getHelper();
        // Called on every onCreate, including when the activity is recreated.
        consentHandler.onConsentAccepted(this);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isFirstConsentPassed", isFirstConsentPassed);
    }
}
