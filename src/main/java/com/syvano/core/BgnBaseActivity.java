/*
 * Base activity that passes each Android lifecycle step on to two listener lists: platform
 * ActivityLifecycleCallbacks and this package's LifecycleCallbacks. Most of these notifications
 * are wrapped in the application's runWhenReady. Activity-result and permission-result
 * notifications are sent straight away. Flags such as created, started, resumed, finishing and
 * recreating back isAlive and isInForeground, and they let the first start and resume after
 * recreate() go unannounced. Every startActivity variant first asks the registered ActivityBlocker
 * interceptors and, if none blocks, sets launchingActivity. Creation starts background launcher
 * work, including an update check whose result returns through onActivityResult. Edge-to-edge
 * layouts attach an insets listener that pads views and drains queued tasks. The application must
 * be a BaseApplication, which onCreate enforces.
 */
package com.syvano.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.syvano.analytics.BgnAnalytics;

import app.license.LicenseChecker;
import app.license.LicenseManager;
import app.support2.AppUtils;
import app.support2.BuildFlags;
import app.support2.LimitedQueue;
import app.support2.ViewHelper;

import billing.BillingLifecycleHost;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public abstract class BgnBaseActivity extends AppCompatActivity implements FocusListener, LifecycleOwner<BgnBaseActivity>, BillingLifecycleHost {

    /**
     * Platform callbacks added through the deprecated add method. They are cleared in
     * onDestroyInternal after receiving onActivityDestroyed.
     */
    private final List<Application.ActivityLifecycleCallbacks> lifecycleCallbacks = new ArrayList<>();
    private final List<WindowFocusListener> windowFocusListeners = new ArrayList<>();
    /**
     * Besides lifecycle steps, these listeners get key events, focus changes, activity and
     * permission results, back presses and finishing. Adding removes an equal entry first, so each
     * listener appears once.
     */
    private final List<LifecycleCallbacks<BgnBaseActivity>> lifecycleListeners = new ArrayList<>();
    /**
     * Consulted before every activity start. On destroy each blocker is removed from the
     * application and the list is emptied.
     */
    private final List<ActivityBlocker> intentInterceptors = new ArrayList<>();

    /**
     * Filled by the insets listeners with the AppUtils.describeObject string of each view they
     * padded. Emptied on destroy.
     */
    final Set<String> protectedViewIds = new HashSet<>();
    private final Set<String> pendingIds = new HashSet<>();
    /**
     * Both queues hold at most 10 tasks. createQueue is drained when insets first arrive.
     * stopQueue holds runWhenSafe tasks until the next resume.
     */
    private final Queue<Runnable> createQueue = new LimitedQueue<>(10);
    private final Queue<Runnable> stopQueue = new LimitedQueue<>(10);

    private boolean destroyed = false;
    private boolean created = false;
    private boolean started = false;
    private boolean resumed = false;
    /**
     * Set by recreate(), saved under "mRecreating" and read back in onCreateInternal. While it is
     * true, start and resume notifications are skipped. onResumeInternal clears it.
     */
    private boolean recreating = false;
    private boolean newIntentReceived = false;
    /**
     * Set when a start passes the interceptors. It is cleared by every resume except the first,
     * and by destroy, and it lets onUserLeaveHint tell this activity's own launches apart from the
     * user leaving.
     */
    private boolean launchingActivity = false;
    private boolean insetsApplied = false;

    private boolean finishing = false;
    private boolean userLeaving = false;
    private boolean firstResume = true;

    private int pauseCount = 0;
    private int stopCount = 0;
    /**
     * Written by the insets listeners from the top system inset. It stays 0 until insets arrive or
     * when the insets layout is not used.
     */
    int statusBarHeight = 0;

    private Runnable deferredRunnable;

    /**
     * Everything posted through this handler is removed on destroy and whenever finishing begins.
     */
    private final Handler uiHandler = new LifecycleHandler(this);

    /**
     * Returns null instead of throwing when the application is not an instance of cls.
     */
    public final <T extends Application> T getApplicationAs(@NonNull Class<T> cls) {
        return cls.isInstance(getApplication()) ? (T) getApplication() : null;
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseApplication> T getBgnApplication() {
        return (T) getApplication();
    }

    public final boolean isCreated() {
        return created;
    }

    public final boolean isStarted() {
        return started;
    }

    public final boolean isInForeground() {
        // True while resumed, or while started after onNewIntent and before the next onResume
        // clears newIntentReceived. For example, a started activity that receives a new intent
        // counts as foreground before it resumes.
        return (resumed || (newIntentReceived && started));
    }

    public final void runWhenSafe(@NonNull Runnable r) {
        // When resumed, the task runs at once on the calling thread. Otherwise every equal entry
        // is removed before queueing, so one runnable is queued once and runs after the next
        // resume through scheduleStart.
        if (resumed) {
            r.run();
        } else {
            synchronized (stopQueue) {
                while (stopQueue.remove(r)) ;

                stopQueue.offer(r);
            }
        }
    }

    public final void postToUi(Runnable r) {
        uiHandler.post(r);
    }

    public final void postToUiDelayed(Runnable r, long delay) {
        uiHandler.postDelayed(r, delay);
    }

    public final void removeUiCallback(Runnable r) {
        uiHandler.removeCallbacks(r);
    }

    public final void removeAllUiCallbacks(@Nullable Object token) {
        uiHandler.removeCallbacksAndMessages(token);
    }

    /**
     * Do not use this from now on.
     *
     * @param callbacks The {@link Application.ActivityLifecycleCallbacks} to be removed.
     */
    @Deprecated
    public final void removeActivityCallbacks(Application.ActivityLifecycleCallbacks callbacks) {
        lifecycleCallbacks.remove(callbacks);
    }

    /**
     * Do not use this from now on.
     *
     * @param callbacks The {@link Application.ActivityLifecycleCallbacks} to be added.
     */
    @Deprecated
    public final void addActivityCallbacks(Application.ActivityLifecycleCallbacks callbacks) {
        // Removing first prevents duplicates and moves a re-registered callback to the end of the
        // list.
        lifecycleCallbacks.remove(callbacks);
        lifecycleCallbacks.add(callbacks);
    }

    public final boolean hasAnyPermission(@NonNull String... permissions) {
        // An empty argument list returns false here, while hasAllPermissions returns true for it.
        for (String permission : permissions)
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)
                return true;

        return false;
    }

    public final boolean hasAllPermissions(@NonNull String... permissions) {
        for (String permission : permissions)
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                return false;

        return true;
    }

    public final boolean hasPermission(@NonNull String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public final boolean isLaunchingActivity() {
        return launchingActivity;
    }

    protected final void applyInsetsLayoutAsync(@LayoutRes int layoutRes, boolean protectView) {
        // The content view is set only once the application is ready, so it may not exist yet when
        // onCreate returns.
        getBgnApplication().runWhenReady(() -> applyInsetsLayout(layoutRes, protectView));
    }

    public final void applyInsetsLayoutWithViewsAsync(@LayoutRes int layoutRes, boolean protectView, @IdRes int... insetsViewIds) {
        getBgnApplication().runWhenReady(() -> applyInsetsLayoutWithViews(layoutRes, protectView, insetsViewIds));
    }

    protected void onInsetsApplied() {
    }

    void setDeferredRunnable(Runnable deferredRunnable) {
        this.deferredRunnable = deferredRunnable;

        // Each call registers another adapter, and that adapter clears the stored runnable when
        // the activity is destroyed.
        addLifecycleCallbacks(new LifecycleAdapter<BgnBaseActivity>() {
            @Override
            public void onDestroy(BgnBaseActivity lifecycleOwner) {
                lifecycleOwner.deferredRunnable = null;
            }
        });
    }

    protected boolean isFirstLaunchDeferred() {
        return false;
    }

    /**
     * Gates the fresh-launch work in onFirstLaunch. Subclasses may override it; by default it is
     * true only for a launcher intent.
     */
    protected boolean shouldShowLauncher() {
        return isLauncherIntent();
    }

    /**
     * Gates only the update check, not the reset and redirect steps before it.
     */
    protected boolean shouldAllowFirstLaunch() {
        return true;
    }

    @Override
    public boolean shouldInitializeBillingClient() {
        return true;
    }

    @Override
    public final void addLifecycleCallbacks(LifecycleCallbacks<BgnBaseActivity> callbacks) {
        lifecycleListeners.remove(callbacks);
        lifecycleListeners.add(callbacks);
    }

    @Override
    public final void removeLifecycleCallbacks(LifecycleCallbacks<BgnBaseActivity> callbacks) {
        lifecycleListeners.remove(callbacks);
    }

    @Override
    public void startActivity(Intent intent) {
        // A blocked start is dropped silently and leaves launchingActivity unchanged.
        if (interceptStart(intent)) return;

        launchingActivity = true;
        super.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        if (interceptStart(intent)) return;

        launchingActivity = true;
        super.startActivity(intent, options);
    }

    @Override
    public boolean startActivityIfNeeded(@NonNull Intent intent, int requestCode, Bundle options) {
        // A blocked start reports false, just as if no activity had been started.
        if (interceptStartForResult(intent, requestCode)) return false;

        launchingActivity = true;
        return super.startActivityIfNeeded(intent, requestCode, options);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (interceptStartForResult(intent, requestCode)) return;

        launchingActivity = true;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityFromChild(@NonNull Activity child, Intent intent, int requestCode) {
        if (interceptStartForResult(intent, requestCode)) return;

        launchingActivity = true;
        super.startActivityFromChild(child, intent, requestCode);
    }

    @Override
    public void startActivityFromFragment(@NonNull Fragment fragment, Intent intent, int requestCode) {
        if (interceptStartForResult(intent, requestCode)) return;

        launchingActivity = true;
        super.startActivityFromFragment(fragment, intent, requestCode);
    }

    @Override
    public boolean startActivityIfNeeded(@NonNull Intent intent, int requestCode) {
        if (interceptStartForResult(intent, requestCode)) return false;

        launchingActivity = true;
        return super.startActivityIfNeeded(intent, requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        if (interceptStartForResult(intent, requestCode)) return;

        launchingActivity = true;
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public void startActivityFromChild(@NonNull Activity child, Intent intent, int requestCode, Bundle options) {
        if (interceptStartForResult(intent, requestCode)) return;

        launchingActivity = true;
        super.startActivityFromChild(child, intent, requestCode, options);
    }

    @Override
    public void startActivityFromFragment(@NonNull Fragment fragment, Intent intent, int requestCode, Bundle options) {
        if (interceptStartForResult(intent, requestCode)) return;

        launchingActivity = true;
        super.startActivityFromFragment(fragment, intent, requestCode, options);
    }

    @Override
    public Context asContext() {
        return this;
    }

    @Override
    public boolean isAlive() {
        // False until the deferred onCreateInternal sets created, and false once beginFinishing or
        // the platform marks finishing or destroyed.
        return isCreated() && !isFinishing() && !finishing && !isDestroyed();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(BaseContextWrapper.wrap(newBase));
    }

    @Override
    public void recreate() {
        // The flag is set before super so that onSaveInstanceState writes true into the bundle the
        // new instance reads.
        recreating = true;
        super.recreate();
    }

    @Override
    public void finish() {
        // beginFinishing runs first so onFinish listeners are scheduled and pending UI callbacks
        // are removed before the platform finishes.
        beginFinishing();
        super.finish();
    }

    @Override
    public void finishAffinity() {
        beginFinishing();
        super.finishAffinity();
    }

    @Override
    public void finishAndRemoveTask() {
        beginFinishing();
        super.finishAndRemoveTask();
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        // Preferences are resolved through the application object rather than this activity's
        // wrapped base context.
        return getApplication().getSharedPreferences(name, mode);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The first listener that returns true consumes the event, and later listeners and the
        // platform never see it.
        for (LifecycleCallbacks<BgnBaseActivity> lifecycleCallback : lifecycleListeners)
            if (lifecycleCallback.onKeyEvent(this, event)) return true;

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onFocusChanged(boolean hasFocus) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the update result waits for readiness. The listeners below are told immediately.
        getBgnApplication().runWhenReady(() -> handleActivityResult(requestCode, resultCode));

        AppUtils.forEachNonNullSafe(lifecycleListeners, callbacks -> notifyActivityResult(requestCode, resultCode, data, callbacks));
    }

    @Override
    public boolean isDestroyed() {
        return super.isDestroyed();
    }

    @Override
    public void onBackPressed() {
        // If any FragmentHost fragment handles back, nothing else happens. Otherwise the default
        // back runs, then listeners get onLifecycleEnd once the application is ready.
        if (!AppUtils.anyInstanceMatching(getSupportFragmentManager().getFragments(), FragmentHost.class, FragmentHost::onBackPressed)) {
            super.onBackPressed();

            getBgnApplication().runWhenReady(this::notifyBackPressed);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A null application skips this check. Any other application type stops creation with an
        // exception.
        if (getApplication() != null && !(getApplication() instanceof BaseApplication))
            throw new IllegalStateException("You MUST use BGNApplication class if you want to use base activity. Implementing BGNConsentInterface is not enough from now on.");

        super.onCreate(savedInstanceState);
        getBgnApplication().runWhenReady(() -> onCreateInternal(savedInstanceState));
    }

    @Override
    protected void onDestroy() {
        // State, queues and posted callbacks are cleared synchronously, so no queued task runs
        // after destroy. Listeners still get onDestroy later, and only then are the lists cleared.
        destroyed = true;
        created = false;
        launchingActivity = false;
        pendingIds.clear();
        protectedViewIds.clear();
        windowFocusListeners.clear();
        stopQueue.clear();
        createQueue.clear();
        removeAllUiCallbacks(null);

        getBgnApplication().runWhenReady(this::onDestroyInternal);

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        newIntentReceived = true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar home button is treated exactly like a back press.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Clearing resumed first makes runWhenSafe calls from here on go to the queue.
        resumed = false;
        pauseCount++;

        getBgnApplication().runWhenReady(this::onPauseInternal);
        // Finishing detected during pause starts the finishing path even when this class's
        // finish() was not called.
        if (isFinishing()) beginFinishing();

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        AppUtils.forEachNonNullSafe(lifecycleListeners, callbacks -> notifyPermissionResult(requestCode, permissions, grantResults, callbacks));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        getBgnApplication().runWhenReady(() -> onRestoreInternal(savedInstanceState));
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;
        // The first resume keeps launchingActivity, so a launch made during creation is still
        // counted. Each later resume clears it.
        if (!firstResume) launchingActivity = false;
        firstResume = false;
        newIntentReceived = false;
        userLeaving = false;

        getBgnApplication().runWhenReady(this::onResumeInternal);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        getBgnApplication().runWhenReady(() -> onSaveInternal(outState));

        // Written before super so the flag is in the bundle the platform saves.
        outState.putBoolean("mRecreating", recreating);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        started = true;
        getBgnApplication().runWhenReady(this::onStartInternal);
    }

    @Override
    protected void onStop() {
        started = false;
        stopCount++;

        getBgnApplication().runWhenReady(this::notifyAllStopped);
        // Same finishing check as onPause, for activities that reach stop while finishing.
        if (isFinishing()) beginFinishing();

        super.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Only a leave hint that is not caused by this activity's own startActivity counts as the
        // user leaving.
        userLeaving = !launchingActivity;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        getBgnApplication().runWhenReady(() -> dispatchWindowFocus(hasFocus));
    }

    protected void onBeforeLifecycleReady() {

    }

    private void notifyAllStopped() {
        AppUtils.forEachReversed(lifecycleCallbacks, this::dispatchStopped);
        AppUtils.forEachReversed(lifecycleListeners, this::notifyStopped);
    }

    private static void notifyWindowFocus(boolean hasFocus, WindowFocusListener listener) {
        listener.onWindowFocusChanged(hasFocus);
    }

    /**
     * Each interceptor is unregistered from the application before the local list is emptied.
     */
    private void clearCallbacks() {
        lifecycleCallbacks.clear();
        lifecycleListeners.clear();
        AppUtils.forEachReversed(intentInterceptors, this::unregisterInterceptor);
        intentInterceptors.clear();
    }

    private void notifyFocusChangedListener(boolean hasFocus, LifecycleCallbacks<BgnBaseActivity> listener) {
        listener.onWindowFocusChanged(this, hasFocus);
    }

    private static void notifyFragmentFocus(boolean hasFocus, FragmentHost fragment) {
        fragment.onWindowFocusChanged(hasFocus);
    }

    private void drainStopQueue() {
        getBgnApplication().runWhenReady(this::drainStopTasks);
    }

    private void dispatchWindowFocus(boolean hasFocus) {
        AppUtils.forEachReversed(windowFocusListeners, listener -> notifyWindowFocus(hasFocus, listener));
        AppUtils.forEachReversed(lifecycleListeners, listener -> notifyFocusChangedListener(hasFocus, listener));

        // FragmentHost fragments are told about focus changes only when
        // BuildFlags.supportsFragmentFocus is set.
        if (BuildFlags.supportsFragmentFocus)
            AppUtils.forEachInstanceSafe(getSupportFragmentManager().getFragments(), FragmentHost.class, fragment -> notifyFragmentFocus(hasFocus, fragment));
    }

    /**
     * Called by both insets listeners on their first insets, so tasks in createQueue wait for the
     * edge-to-edge layout.
     */
    final void drainStartQueue() {
        getBgnApplication().runWhenReady(this::drainCreateTasks);
    }

    private void notifyFinish(LifecycleCallbacks<BgnBaseActivity> callbacks) {
        callbacks.onFinish(this);
    }

    /**
     * Despite its name, this runs once finishing begins: the subclass hook fires first, then
     * onFinish goes to the listeners.
     */
    private void onLifecycleReady() {
        onBeforeLifecycleReady();
        AppUtils.forEachReversed(lifecycleListeners, this::notifyFinish);
    }

    private void applyInsetsLayout(@LayoutRes int layoutRes, boolean protectView) {
        // With the flag set, the inflated root draws behind the status bar. The listener then pads
        // it and requestApplyInsets makes it fire. Without the flag, insetsApplied stays false and
        // the create queue is not drained here.
        if (BuildFlags.supportsInsetsLayout) {
            insetsApplied = true;
            View rootView = getLayoutInflater().inflate(layoutRes, null, false);

            rootView.setFitsSystemWindows(true);
            ViewHelper.addSystemUiFlags(rootView, View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            setContentView(rootView);

            final View root = rootView.getRootView();
            rootView.setOnApplyWindowInsetsListener(new StatusBarInsetsListener(this, protectView, rootView, root));
            rootView.requestApplyInsets();
        } else {
            setContentView(layoutRes);
        }
    }

    private void applyInsetsLayoutWithViews(@LayoutRes int layoutRes, boolean protectView, @IdRes int[] insetsViewIds) {
        if (BuildFlags.supportsInsetsLayout) {
            insetsApplied = true;
            View rootView = getLayoutInflater().inflate(layoutRes, null, false);

            rootView.setFitsSystemWindows(true);
            ViewHelper.addSystemUiFlags(rootView, View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            setContentView(rootView);

            final View root = rootView.getRootView();
            // Same as applyInsetsLayout, except the listener also pads every view listed in
            // insetsViewIds.
            rootView.setOnApplyWindowInsetsListener(new NavBarInsetsListener(this, protectView, rootView, insetsViewIds, root));
            rootView.requestApplyInsets();
        } else {
            setContentView(layoutRes);
        }
    }

    private void scheduleStart() {
        // There are two readiness waits: this one, and the one drainStopQueue adds before running
        // the queued tasks.
        getBgnApplication().runWhenReady(new Runnable() {
            @Override
            public void run() {
                drainStopQueue();
            }
        });
    }

    private boolean isLauncherIntent() {
        Intent intent = getIntent();
        if (intent == null) return false;

        // MAIN with the launcher or leanback-launcher category counts as a launch. Otherwise it
        // also counts if the package has a launch intent and this intent names this component
        // explicitly, or has the HOME category. Any exception gives false.
        if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) || intent.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER))
                return true;
        }

        try {
            boolean isMainActivity = getPackageManager().getLaunchIntentForPackage(getPackageName()) != null && getComponentName().equals(intent.getComponent());
            if (isMainActivity) return true;

            return intent.hasCategory(Intent.CATEGORY_HOME);
        } catch (Exception e) {
            return false;
        }
    }

    private boolean interceptStart(Intent intent) {
        // Returns true as soon as one blocker asks to block, so any remaining blockers are not
        // asked.
        return AppUtils.anyMatchingReversed(intentInterceptors, blocker -> consumeIntent(intent, blocker));
    }

    private boolean interceptStartForResult(Intent intent, int requestCode) {
        return AppUtils.anyMatchingReversed(intentInterceptors, blocker -> consumeIntentResult(intent, requestCode, blocker));
    }

    private void beginFinishing() {
        // Listeners get onFinish only once, while UI callbacks are removed on every call.
        if (!finishing) {
            finishing = true;
            getBgnApplication().runWhenReady(this::onLifecycleReady);
        }

        removeAllUiCallbacks(null);
    }

    /**
     * Unregisters the blocker from the application.
     */
    private void unregisterInterceptor(ActivityBlocker blocker) {
        getBgnApplication().removeActivityBlocker(blocker);
    }

    private void drainStopTasks() {
        AppUtils.consumeAll(stopQueue, Runnable::run);
    }

    private void drainCreateTasks() {
        AppUtils.consumeAll(createQueue, Runnable::run);
    }

    private static boolean consumeIntentResult(Intent intent, int requestCode, ActivityBlocker blocker) {
        return blocker.shouldBlockStartActivityForResult(intent, requestCode);
    }

    private static boolean consumeIntent(Intent intent, ActivityBlocker blocker) {
        return blocker.shouldBlockStartActivity(intent);
    }

    private void handleActivityResult(int requestCode, int resultCode) {
        // 125 is the request code passed to the update check in onFirstLaunch.
        if (requestCode == 125) {
            // Any result other than RESULT_OK, including a cancel, is reported as false.
            BGNUpdateTracker.notifyUpdateState(this, resultCode == Activity.RESULT_OK);
        }
    }

    private void notifyActivityResult(int requestCode, int resultCode, Intent data, LifecycleCallbacks<BgnBaseActivity> callbacks) {
        callbacks.onActivityResult(this, requestCode, resultCode, data);
    }

    private void notifyLifecycleEnd(LifecycleCallbacks<BgnBaseActivity> callbacks) {
        callbacks.onLifecycleEnd(this);
    }

    private void notifyBackPressed() {
        AppUtils.forEachReversed(lifecycleListeners, this::notifyLifecycleEnd);
    }

    private void dispatchCreated(Bundle savedInstanceState, Application.ActivityLifecycleCallbacks lifecycleCallbacks) {
        lifecycleCallbacks.onActivityCreated(this, savedInstanceState);
    }

    private void notifyCreated(Bundle savedInstanceState, LifecycleCallbacks<BgnBaseActivity> callbacks) {
        callbacks.onCreate(this, savedInstanceState);
    }

    private void onFirstLaunch(Intent intent, Bundle savedInstanceState) {
        // Dynamic links are handled for every launcher intent, restored instances included. The
        // block below runs only on a fresh creation.
        if (isLauncherIntent())
            DynamicLinkHandler.handleIntent(this, intent);

        if (savedInstanceState == null && shouldShowLauncher()) {
            // Reset the update state.
            BGNUpdateTracker.resetUpdateState();

            // Handle redirect.
            BgnAnalytics.handleRedirect(this, intent);

            LicenseChecker licenseManager = LicenseManager.getInstance();
            licenseManager.reset();

            // Update check.
            if (shouldAllowFirstLaunch()) {
                // This activity is passed as both context and callback. The outcome returns to
                // handleActivityResult through onActivityResult with request code 125.
                BGNUpdateTracker.dispatchUpdateCheck(this, 125, this);
            }
        }
    }

    private void onCreateInternal(Bundle savedInstanceState) {
        // Restores the flag the previous instance saved, so this instance also skips its first
        // start and resume notifications.
        if (savedInstanceState != null) {
            recreating = savedInstanceState.getBoolean("mRecreating");
        }

        created = true;

        AppUtils.forEachReversed(lifecycleCallbacks, callbacks -> dispatchCreated(savedInstanceState, callbacks));
        AppUtils.forEachReversed(lifecycleListeners, callbacks -> notifyCreated(savedInstanceState, callbacks));

        // The background task gets its own copy of the intent, so a later setIntent on the
        // activity does not change what it sees.
        Intent inputIntent = new Intent(getIntent());
        AppUtils.runInBackground(() -> onFirstLaunch(inputIntent, savedInstanceState));
    }

    private void dispatchDestroyed(Application.ActivityLifecycleCallbacks callbacks) {
        callbacks.onActivityDestroyed(this);
    }

    private void notifyDestroyed(LifecycleCallbacks<BgnBaseActivity> callbacks) {
        callbacks.onDestroy(this);
    }

    private void onDestroyInternal() {
        AppUtils.forEachReversed(lifecycleCallbacks, this::dispatchDestroyed);
        AppUtils.forEachReversed(lifecycleListeners, this::notifyDestroyed);
        // Clearing comes after notification, so every listener still receives onDestroy.
        clearCallbacks();
    }

    private void dispatchPaused(Application.ActivityLifecycleCallbacks callbacks) {
        callbacks.onActivityPaused(this);
    }

    private void notifyPaused(LifecycleCallbacks<BgnBaseActivity> callbacks) {
        callbacks.onPause(this);
    }

    private void onPauseInternal() {
        AppUtils.forEachReversed(lifecycleCallbacks, this::dispatchPaused);
        AppUtils.forEachReversed(lifecycleListeners, this::notifyPaused);
    }

    private void notifyPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults, LifecycleCallbacks<BgnBaseActivity> callbacks) {
        callbacks.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    private void notifyRestoreState(Bundle savedInstanceState, LifecycleCallbacks<BgnBaseActivity> callbacks) {
        callbacks.onRestoreInstanceState(this, savedInstanceState);
    }

    private void onRestoreInternal(Bundle savedInstanceState) {
        AppUtils.forEachReversed(lifecycleListeners, callbacks -> notifyRestoreState(savedInstanceState, callbacks));
    }

    private void dispatchResumed(Application.ActivityLifecycleCallbacks callbacks) {
        callbacks.onActivityResumed(this);
    }

    private void notifyResumed(LifecycleCallbacks<BgnBaseActivity> callbacks) {
        callbacks.onResume(this);
    }

    private void onResumeInternal() {
        // Queued runWhenSafe tasks are scheduled even after a recreate, when the notifications
        // below are skipped.
        scheduleStart();

        if (!recreating) {
            AppUtils.forEachReversed(lifecycleCallbacks, this::dispatchResumed);
            AppUtils.forEachReversed(lifecycleListeners, this::notifyResumed);
        }

        // Clearing here means only the first start and resume after a recreate go unannounced.
        recreating = false;
    }

    private void dispatchSaveState(Bundle outState, Application.ActivityLifecycleCallbacks callbacks) {
        callbacks.onActivitySaveInstanceState(this, outState);
    }

    private void notifySaveState(Bundle outState, LifecycleCallbacks<BgnBaseActivity> callbacks) {
        callbacks.onSaveInstanceState(this, outState);
    }

    private void onSaveInternal(Bundle outState) {
        AppUtils.forEachReversed(lifecycleCallbacks, callbacks -> dispatchSaveState(outState, callbacks));
        AppUtils.forEachReversed(lifecycleListeners, callbacks -> notifySaveState(outState, callbacks));
    }

    private void dispatchStarted(Application.ActivityLifecycleCallbacks callbacks) {
        callbacks.onActivityStarted(this);
    }

    private void notifyStarted(LifecycleCallbacks<BgnBaseActivity> callbacks) {
        callbacks.onStart(this);
    }

    private void onStartInternal() {
        if (!recreating) {
            AppUtils.forEachReversed(lifecycleCallbacks, this::dispatchStarted);
            AppUtils.forEachReversed(lifecycleListeners, this::notifyStarted);
        }
    }

    private void dispatchStopped(Application.ActivityLifecycleCallbacks callbacks) {
        callbacks.onActivityStopped(this);
    }

    private void notifyStopped(LifecycleCallbacks<BgnBaseActivity> callbacks) {
        callbacks.onStop(this);
    }

    public interface WindowFocusListener {
        void onWindowFocusChanged(boolean hasFocus);
    }
}
