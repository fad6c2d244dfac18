/*
 * Shows one promoted app as a card with a front panel and a launch panel, and switches between
 * them as that app's install state changes. Static factories build a Data value for each known
 * package. applyData stores it, and refreshViews binds it at once if the layout is inflated;
 * otherwise binding waits for onFinishInflate. App icons load on one shared background thread and
 * are posted back to the main thread, where a list identity check drops stale results.
 * setInstalled animates between the panels, or defers the animation to onResume when the owning
 * activity is not in the foreground; callbacks are registered on attach and removed on detach.
 */
package com.valsalor.netoptimizer.fragments.MainFragments.connectedview;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.syvano.analytics.BgnAnalytics;
import com.syvano.core.BgnBaseActivity;
import com.syvano.core.LifecycleCallbacks;
import com.valsalor.netoptimizer.R;
import com.valsalor.netoptimizer.activities.MainActivity;
import com.makeramen.roundedimageview.RoundedImageView;

import app.support2.ViewHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * DinamÄ±k layout
 */
@SuppressWarnings({"unused"})
public class DataLayout extends FrameLayout implements LifecycleCallbacks<BgnBaseActivity> {
    // Shared by every instance: a single daemon HandlerThread runs all icon loading, so loads from
    // several cards queue one after another off the main thread.
    private static final Handler backgroundHandler;
    // Icon results are posted back through this handler so views are only changed on the UI
    // thread.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Set only through applyData, which ignores null, so once non-null it never returns to null;
    // setInstalled mutates this same object in place.
    private Data data;
    // Becomes true in onFinishInflate; before that findViewById cannot reach the child views, so
    // applyData defers binding through updatePending instead.
    private boolean inflated = false;
    // Cleared only at the end of a refreshViews call that actually binds.
    private boolean updatePending = false;
    // Mirrors whether the owning activity is in the foreground; refreshed on attach, in
    // setInstalled and in onResume.
    private boolean resumed = false;
    // Set when an install change arrives while not resumed; onResume consumes it and runs the
    // animation.
    private boolean pendingAnimation = false;
    // Install state before the latest change; animateInstallState compares it with
    // data.isInstalled() to choose the animation direction.
    private boolean wasInstalled = false;
    // Chooses the "AC_" or "ADC_" event prefix and the session id that are used when a card is
    // clicked.
    private boolean inConnectedView = false;
    // Identity token for the latest showAppIcons call; an icon list posted from an older call no
    // longer matches this reference and is discarded.
    private List currentAppIcons;

    public DataLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DataLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    static {
        // Created once when the class loads and marked as a daemon so it does not keep the process
        // alive; getLooper waits until the started thread has prepared its looper.
        HandlerThread appIconLoaderThread = new HandlerThread("DataLayoutThread");
        appIconLoaderThread.setDaemon(true);
        appIconLoaderThread.start();
        backgroundHandler = new Handler(appIconLoaderThread.getLooper());
    }

    // The app list is always empty here, so the description is formatted with a count of 0 and the
    // last argument is true. The headline is combined with the accent color through
    // SpanTextHelper, and the install flag is a snapshot taken at call time.
    public static Data createAppLockData(Context context) {
        List<ApplicationInfo> apps = new ArrayList<>(0);

        Resources resources = context.getResources();
        int accentColor = resources.getColor(2131099699);
        String progressText = context.getString(2131886205);
        String headlineText = context.getString(2131886207);
        String descriptionText = context.getString(2131886208, apps.size());
        String summaryText = context.getString(2131886207);
        String buttonText = context.getString(2131886803);

        SpannableString descriptionTextSpannable = new SpanTextHelper.SpanBuilder(headlineText).addColor(accentColor).highlight(descriptionText);

        return new Data(2131230886, 0,
                accentColor, 2131099699, null, 2131886180,
                progressText, descriptionTextSpannable, summaryText, buttonText, "ProtectMyData", "com.martianmode.applock",
                isPackageInstalled(context, "com.martianmode.applock"), apps.size() == 0, apps);
    }

    // Uses a plain span of the headline with no accent styling, and passes a fixed true as the
    // last flag.
    public static Data createDnsChangerData(Context context) {
        Resources resources = context.getResources();
        int accentColor = resources.getColor(2131099844);
        String progressText = context.getString(2131886234);
        String headlineText = context.getString(2131886232);
        String summaryText = context.getString(2131886233);
        String buttonText = context.getString(2131887097);
        SpannableString span = new SpannableString(headlineText);
        return new Data(2131231076,
                0, accentColor, 2131099844, null,
                2131886490, progressText, span,
                summaryText, buttonText, "Tune", "com.example.dnschanger",
                isPackageInstalled(context, "com.example.dnschanger"),
                true);
    }

    // Only four package names map to a factory, and the two that take a package argument receive
    // "", which gives the plain-headline variant. Any other name falls back to Data(packageName).
    public static Data createDataForPackage(Context context, String packageName) {
        switch (packageName) {
            case "com.example.netoptimizer":
                return createNetOptimizerData(context, "");
            case "com.syvano.hypervpn":
                return createHyperVpnData(context, "");
            case "mobi.bgn.gamingvpn":
                return createGamingVpnData(context);
            case "com.martianmode.applock":
                return createAppLockData(context);
        }
        return new Data(packageName);
    }

    // Short code appended by buildDetailEventName; an unknown package gives "", so the detail name
    // then ends in "_LS".
    public static String getPackageCode(String packageName) {
        switch (packageName) {
            case "com.example.netoptimizer":
                return "NO";
            case "com.syvano.hypervpn":
                return "GV";
            case "mobi.bgn.gamingvpn":
                return "GAVPN";
            case "com.martianmode.applock":
                return "AL";
        }
        return "";
    }

    // headlineText is passed both as the span and in the slot where the other factories pass
    // summaryText, so event names built from the summary use the headline here.
    public static Data createGamingVpnData(Context context) {
        Resources resources = context.getResources();
        int accentColor = resources.getColor(2131099862);
        String progressText = context.getString(2131886587);
        String headlineText = context.getString(2131886589);
        String buttonText = context.getString(2131886585);
        SpannableString span = new SpannableString(headlineText);
        return new Data(2131231217, 2131231218, accentColor, 2131099863, null, 2131886586, progressText, span, headlineText, buttonText, "Optimize", "mobi.bgn.gamingvpn",
                isPackageInstalled(context, "mobi.bgn.gamingvpn"), true);
    }

    // Two variants. For example, packageName "" gives a plain headline span and a last flag of
    // true; a non-empty name is formatted into the description, highlighted in the accent color,
    // and the last flag is false.
    public static Data createNetOptimizerData(Context context, String packageName) {
        boolean isActiveAppValid = !TextUtils.isEmpty(packageName);
        Resources resources = context.getResources();
        int accentColor = resources.getColor(2131100371);
        String progressText = context.getString(2131886459);
        String headlineText = context.getString(2131886461);
        String descriptionText = context.getString(2131886462, packageName);
        String summaryText = context.getString(2131886461);
        String buttonText = context.getString(2131886110);
        SpannableString span = isActiveAppValid ? new SpanTextHelper.SpanBuilder(headlineText).addColor(accentColor).highlight(descriptionText) : new SpannableString(headlineText);
        return new Data(2131231323, 0, accentColor, 2131100371, null, 2131886726, progressText, span, summaryText, buttonText, "Accelerate", "com.example.netoptimizer",
                isPackageInstalled(context, "com.example.netoptimizer"), TextUtils.isEmpty(packageName));
    }

    // The same drawable id fills both icon slots, and the headline doubles as summary text.
    public static Data createHideData(Context context) {
        Resources resources = context.getResources();
        int accentColor = resources.getColor(2131100376);
        String progressText = context.getString(2131886779);
        String headlineText = context.getString(2131886778);
        String buttonText = context.getString(2131886776);
        SpannableString span = new SpannableString(headlineText);
        return new Data(2131231245, 2131231245,
                accentColor, 2131100376, null, 2131886777, progressText,
                span, headlineText, buttonText, "Hide", "photo.vault.hide.safe.secret.gallery",
                isPackageInstalled(context, "photo.vault.hide.safe.secret.gallery"),
                true);
    }

    // Follows the same empty/non-empty packageName branching as createNetOptimizerData, with its
    // own resources.
    public static Data createHyperVpnData(Context context, String packageName) {
        boolean isActiveAppValid = !TextUtils.isEmpty(packageName);
        Resources resources = context.getResources();
        int accentColor = resources.getColor(2131100479);
        String progressText = context.getString(2131886455);
        String headlineText = context.getString(2131886457);
        String descriptionText = context.getString(2131886458, packageName);
        String summaryText = context.getString(2131886457);
        String buttonText = context.getString(2131886836);
        SpannableString span = isActiveAppValid ? new SpanTextHelper.SpanBuilder(headlineText).addColor(accentColor).highlight(descriptionText) : new SpannableString(headlineText);
        return new Data(2131231062, 0,
                accentColor, 2131100479, null, 2131887121,
                progressText, span, summaryText, buttonText, "Secure", "com.syvano.hypervpn",
                isPackageInstalled(context, "com.syvano.hypervpn"),
                TextUtils.isEmpty(packageName));
    }

    // Counts a package as installed only if the package manager returns a launch intent for it, so
    // an installed package without a launcher entry reports false.
    public static boolean isPackageInstalled(Context context, String packageName) {
        return context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    // Runs on the main thread, posted from loadAppIcons. Each non-null drawable becomes a square
    // rounded view, dimen pixels on a side with a right margin of spacing. When needExtraIcon is
    // set, one plain ImageView with horizontal padding and a fixed drawable is added after them to
    // stand for the apps not shown.
    private static void addIconViews(List appIcons, Context context, int dimen, int spacing, float cornerRadius, LinearLayout innerLayout, boolean needExtraIcon, Resources resources) {
        for (Object iconObj : appIcons) {
            Drawable icon = (Drawable) iconObj;
            if (icon != null) {
                RoundedImageView iconView = new RoundedImageView(context);

                MarginLayoutParams marginLayoutParams = new MarginLayoutParams(
                        dimen,
                        dimen);

                marginLayoutParams.rightMargin = spacing;

                iconView.setLayoutParams(marginLayoutParams);
                iconView.setImageDrawable(icon);
                iconView.setCornerRadius(cornerRadius);

                innerLayout.addView(iconView);
            }
        }
        if (needExtraIcon) {

            ImageView iconView = new ImageView(context);

            MarginLayoutParams marginLayoutParams = new MarginLayoutParams(
                    dimen, dimen);
            marginLayoutParams.rightMargin = spacing;

            iconView.setLayoutParams(marginLayoutParams);
            iconView.setPadding(resources.getDimensionPixelSize(2131165794), 0, resources.getDimensionPixelSize(2131165794), 0);
            iconView.setImageDrawable(ContextCompat.getDrawable(context, 2131231237));

            innerLayout.addView(iconView);
        }
        ViewHelper.show(innerLayout);
    }

    // Runs on the background handler and collects up to appIconsCount icons; a
    // NullPointerException or a null icon just skips that app, so failures shorten the row instead
    // of aborting it. The posted check compares references: if showAppIcons ran again in the
    // meantime, this older list adds no views.
    private void loadAppIcons(int appIconsCount, List apps, Context context, List appIcons, int dimension, int spacing, float cornerRadius, LinearLayout innerLayout, boolean needExtraIcon, Resources resources) {

        for (int i = 0; i < appIconsCount; i++) {
            Drawable icon = null;
            try {
                icon = context.getPackageManager().getApplicationIcon(((ApplicationInfo) apps.get(i)));
            } catch (NullPointerException ignored) {
            }

            if (icon == null) continue;

            appIcons.add(icon);
        }


        mainHandler.post(() -> {
            if (currentAppIcons == appIcons) {
                addIconViews(appIcons, context, dimension, spacing, cornerRadius, innerLayout, needExtraIcon, resources);
            }
        });
    }

    // Scales by screen density; for example, at density 2.0, 25 dp gives 50 px, and 6.7 dp gives
    // 13.4, which the int cast in showAppIcons truncates to 13.
    private float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    // Must run on the main thread, because it clears the row and replaces the token before posting
    // work. For example, 6 apps set needExtraIcon and load 4 icons plus the overflow view, while 4
    // apps load all 4 with no overflow view.
    private void showAppIcons(final LinearLayout innerLayout, List<ApplicationInfo> apps) {
        List appIcons = new ArrayList<>();
        currentAppIcons = appIcons;

        // Clears icons from a previous bind at once, since stale async results will be dropped
        // rather than replaced.
        innerLayout.removeAllViews();
        innerLayout.setVisibility(VISIBLE);

        final Context context = innerLayout.getContext();
        final Resources resources = context.getResources();

        final int spacing = (int) dpToPx(6.7f);
        final int dimension = (int) dpToPx(25.0f);
        final float cornerRadius = dpToPx(5.0f);
        final boolean needExtraIcon = apps.size() > 4;
        final int appIconsCount = needExtraIcon ? 4 : apps.size();

        backgroundHandler.post(() -> loadAppIcons(appIconsCount, apps, context, appIcons, dimension, spacing, cornerRadius, innerLayout, needExtraIcon, resources));
    }

    // Paired with registerLifecycleCallbacks on detach so the activity stops calling back into a
    // view that is no longer attached.
    private void unregisterLifecycleCallbacks() {
        BgnBaseActivity activity = findLifecycleOwner(getContext());
        if (activity != null) {
            activity.removeLifecycleCallbacks(this);
        }
    }

    // Exact string match; a null argument returns false because equals is called on the literal.
    public static boolean isTapTasticPackage(String packageName) {
        return "com.bgngames.taptastic".equals(packageName);
    }

    // The resumed flag is seeded from the activity here, because a view attached after the
    // activity resumed never gets onResume.
    private void registerLifecycleCallbacks() {
        BgnBaseActivity activity = findLifecycleOwner(getContext());
        // Without a BgnBaseActivity in the context chain nothing is registered, so onResume never
        // arrives and resumed keeps its previous value.
        if (activity != null) {
            activity.addLifecycleCallbacks(this);
            resumed = activity.isInForeground();
        }
    }

    // Unwraps ContextWrapper base contexts recursively and returns null when the chain ends
    // without an AppCompatActivity. The instanceof test must come first because an activity is
    // itself a ContextWrapper.
    private AppCompatActivity findAppCompatActivity(Context context) {
        if (context instanceof AppCompatActivity) {
            return (AppCompatActivity) context;
        }
        if (context instanceof ContextWrapper) {
            return findAppCompatActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    // Same walk as findAppCompatActivity, but stops at a BgnBaseActivity.
    private BgnBaseActivity findLifecycleOwner(Context context) {
        if (context instanceof BgnBaseActivity) {
            return (BgnBaseActivity) context;
        }
        if (context instanceof ContextWrapper) {
            return findLifecycleOwner(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    // A change from installed to not installed fades the front panel out and the back panel in,
    // and the opposite change swaps them. When the states are equal it logs and returns without
    // starting anything.
    private void animateInstallState() {
        if (data == null) {
            return;
        }
        final View showView, hideView;
        if (wasInstalled && !data.isInstalled()) {
            hideView = findViewById(R.id.front_relative);
            showView = findViewById(R.id.back_relative);
        } else if (!wasInstalled && data.isInstalled()) {
            hideView = findViewById(R.id.back_relative);
            showView = findViewById(R.id.front_relative);
        } else {
            Log.w("DataLayout", "Update state called but state is wrong. Was installed: " + wasInstalled + ", isInstalled: " + data.isInstalled());
            return;
        }
        Animation hideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.card_hide);
        Animation showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.card_show);
        // The view is made visible at the start so its hide animation can be seen; when it ends,
        // refreshViews rebinds and sets the final panel visibility from data.isInstalled().
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ViewHelper.show(hideView);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                refreshViews();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ViewHelper.show(showView);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ViewHelper.setInvisible(showView);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Both animations start together so the two panels cross-fade in the same frames.
        hideView.startAnimation(hideAnimation);
        showView.startAnimation(showAnimation);
        // Cleared only after the animations start, so a later onResume does not replay them.
        pendingAnimation = false;
    }


    // Work posted here shares the single icon thread and queues behind any pending icon loads.
    public static Handler getBackgroundHandler() {
        return backgroundHandler;
    }

    // Returns "" without data. For example, in the connected view, for the first package in
    // getEventPrefix, installed, with summary "Speed Up", the result is "AC_NOC_I_SpeedUp".
    private String buildEventName() {
        return data == null ? "" : (inConnectedView ? "AC_" : "ADC_") + getEventPrefix() + "_" + (data.isInstalled() ? "I_" : "NI_") + data.getSummaryText().replace(" ", "");
    }

    // Same as buildEventName with "_", the package code and "LS" appended; the example above
    // becomes "AC_NOC_I_SpeedUp_NOLS".
    private String buildDetailEventName() {
        return data == null ? "" : (inConnectedView ? "AC_" : "ADC_")  + getEventPrefix() + "_" + (data.isInstalled() ? "I_" : "NI_") + data.getSummaryText().replace(" ", "") + "_" + getPackageCode(data.getPackageName()) + "LS";
    }

    // Keyed on the current data's package; packages not listed give "", which leaves a double
    // underscore in the event names.
    private String getEventPrefix() {
        switch (getPackageName()) {
            case "com.example.netoptimizer":
                return "NOC";
            case "com.syvano.hypervpn":
                return "GVC";
            case "com.martianmode.applock":
                return "ALC";
        }

        return "";
    }

    @Override
    public void onResume(BgnBaseActivity activity) {
        // Set before the check so the deferred animation runs with resumed already true.
        resumed = true;
        if (pendingAnimation) {
            animateInstallState();
        }
    }

    // With overwriteSame, the same instance is skipped by reference, not equals; a null argument
    // keeps the previous data. wasInstalled is reset to the new data's state, so there is nothing
    // to animate until setInstalled changes it.
    public void applyData(@Nullable Data data, boolean overwriteSame) {
        if (data == null) return;
        if (overwriteSame && this.data == data) return;
        this.data = data;
        wasInstalled = data.isInstalled();
        if (inflated) {
            refreshViews();
        } else {
            updatePending = true;
        }
    }

    // Needs the layout inflated, because findViewById returns null for these children before that.
    public void startLoading() {
        ViewHelper.show(findViewById(R.id.progress_bar));
        ShimmerImageView shimmerImageView = findViewById(R.id.front_icon);
        shimmerImageView.startShimmer();
    }

    // Does nothing before inflation or while GONE, and in that case leaves updatePending
    // unchanged.
    @SuppressWarnings("ConstantConditions")
    public void refreshViews() {
        if (!inflated || getVisibility() == GONE) return;

        final View frontView = findViewById(R.id.front_relative);
        final View frontRelative = findViewById(R.id.bg_front_relative);
        final View progressRelative = findViewById(R.id.progressRelative);
        final ShimmerImageView frontImageView = findViewById(R.id.front_icon);
        final ImageView activeIcon = findViewById(R.id.top_icon);
        final TextView progressText = findViewById(R.id.progress_text);
        final TextView headlineText = findViewById(R.id.headline_text);
        final TextView descTextView = findViewById(R.id.desc_text);
        final LinearLayout appIconsLayout = findViewById(R.id.layout_dynamic_app_icons);
        final CardHost frontCardHost = findViewById(R.id.front_card_host);
        final TextView buttonTextView = findViewById(R.id.button_text);

        // Front view

        frontRelative.getBackground().setColorFilter(data.getAccentColor(), PorterDuff.Mode.SRC_IN);
        // SRC_IN tints only the drawable's opaque pixels, so each background keeps its shape and
        // takes the accent color.
        progressRelative.getBackground().setColorFilter(data.getAccentColor(), PorterDuff.Mode.SRC_IN);

        activeIcon.setImageResource(data.getActiveIconId());
        progressText.setText(data.getProgressText());
        headlineText.setText(data.getHeadlineText());
        // The progressDownside value is resolved as a color resource id, not used as a color.
        headlineText.setTextColor(getContext().getResources().getColor(data.getProgressDownside()));

        descTextView.setText(data.getDescriptionText());

        // showAppIcons only starts the background load, so the icon row fills in after this method
        // returns.
        if (data.hasApps()) {
            showAppIcons(appIconsLayout, data.getApps());
        } else {
            ViewHelper.setGone(appIconsLayout);
        }
        frontImageView.startShimmer();

        buttonTextView.setText(data.getButtonText());
        frontCardHost.setCardBackgroundColor(data.getAccentColor());
        // data and inConnectedView are read when the card is clicked, not when it is bound, so
        // later changes show up in the event names.
        frontCardHost.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppCompatActivity owner = findAppCompatActivity(v.getContext());
                BgnAnalytics.newEventForKey(owner, buildEventName() + "_click").send();
                // The referrer is stored before the popup call, which reads it back through
                // SessionState.getReferrer().
                SessionState.setReferrer(buildDetailEventName());
                SessionState.setSessionId(inConnectedView ? "after-connect-screen-app-card" : "after-disconnect-screen-app-card");
                // With no AppCompatActivity in the context chain the analytics event is still
                // sent, but no popup is shown.
                if (owner != null) {
                    if (owner instanceof MainActivity) {
                        ((MainActivity) owner).addViewById(R.id.dialog);
                    }
                    AdPopupLauncher.showAdPopup(owner, data, SessionState.getReferrer(), R.id.dialog, inConnectedView);
                }
            }
        });


        // Launch view

        final View buttonsRelative = findViewById(R.id.back_relative);
        final ImageView launchActiveIcon = findViewById(R.id.launch_top_icon);
        final TextView launchProgressText = findViewById(R.id.launch_progress_text);
        final TextView launchDescTextView = findViewById(R.id.launch_desc_text);
        final CardHost launchCardHost = findViewById(R.id.launch_card_host);
        final TextView launchButtonTextView = findViewById(R.id.launch_button_text);

        launchActiveIcon.setImageResource(data.getActiveIconId());
        launchProgressText.setText(data.getHeadlineText());
        launchProgressText.setTextColor(data.getAccentColor());

        launchDescTextView.setText(data.getDescriptionText());
        launchButtonTextView.setText(data.getButtonText());
        launchCardHost.setCardBackgroundColor(data.getAccentColor());
        launchCardHost.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no promotion intent is built, only the analytics event is sent.
                Intent launchIntent = BgnAnalytics.buildPromotionIntent(v.getContext(), "LeftScreen_UseIt_Click", data.getPackageName());
                BgnAnalytics.newEventForKey(v.getContext(), buildDetailEventName() + "_click").send();
                if (launchIntent != null) {
                    v.getContext().startActivity(launchIntent);
                }
            }
        });

        // Stops any animation still running on either panel so the visibility set below is what
        // stays on screen.
        frontView.clearAnimation();
        buttonsRelative.clearAnimation();

        // An installed app shows the launch panel; the hidden panel is set invisible, not gone, so
        // both keep their layout space.
        if (data.isInstalled()) {
            ViewHelper.setInvisible(frontView);
            ViewHelper.show(buttonsRelative);
        } else {
            ViewHelper.setInvisible(buttonsRelative);
            ViewHelper.show(frontView);
        }
        updatePending = false;
    }

    public Data getData() {
        return data;
    }

    public String getPackageName() {
        return data == null ? "" : data.getPackageName();
    }

    // Returns 0 without data or while not installed; only an installed app reports its upside
    // value.
    public int getProgressUpside() {
        if (data == null) {
            return 0;
        }
        //noinspection ConstantConditions
        return data.isInstalled() ? data.getProgressUpside() : 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers on every attach, paired with removal on detach, so callbacks exist only while
        // the view is in a window.
        registerLifecycleCallbacks();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterLifecycleCallbacks();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        inflated = true;
        // Binds data that applyData received before inflation finished.
        if (updatePending) {
            refreshViews();
        }
    }

    public void setData(@Nullable Data data) {
        applyData(data, false);
    }

    // Only read when building event names and the session id on click, so no rebind is needed.
    public void setInConnectedView(boolean inConnected) {
        inConnectedView = inConnected;
    }

    // Does nothing without data or when the state is unchanged. Otherwise it records the old
    // state, updates the shared Data object and re-reads the foreground state, since this view
    // does not track pauses. For example, a change while the activity is in the background sets
    // pendingAnimation, and onResume then plays the animation.
    public void setInstalled(boolean install) {
        if (data == null || data.isInstalled() == install) {
            return;
        }
        wasInstalled = data.isInstalled();
        data.setInstalled(install);
        BgnBaseActivity owner = findLifecycleOwner(getContext());
        if (owner != null) {
            resumed = owner.isInForeground();
        }
        // If the activity is not in the foreground, the animation is deferred to
        // onResume.
        if (resumed) {
            // Start animations
            animateInstallState();
        } else {
            pendingAnimation = true;
        }
    }
}
