/*
 * Routes app events and user properties to Firebase Analytics, Flurry and the Facebook SDK through
 * one shared instance, gated by a consent check and by which components are registered.
 * InitBuilder registers component queues and calls initialize. That method validates its input,
 * then on a background thread starts Firebase, loads the advertising id and, if privacy is
 * accepted, either calls the listener or restores the persisted third-party switch. Until
 * third-party logging is enabled, EventBuilder.send and setUserProperty park their work in the
 * bounded eventQueue; setThirdPartyEnabled persists the switch and runs an InitTask that replays
 * it. Events are delivered on a single executor thread under logLock; an unreported event is
 * re-queued, while a reported one is recorded, releases pendingByKey tasks and reaches listeners.
 */
package com.syvano.analytics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.FirebasePerformance;

import app.network.ApiClient;
import app.network.GsonHolder;
import app.prefs.ConsentProvider;
import app.prefs.SharedPrefsWrapper;
import app.support2.AppUtils;
import app.support2.DeviceUtils;
import app.support2.Logger;
import app.support2.LimitedArrayList;
import app.support2.LimitedQueue;
import app.support2.MutableValue;
import app.support2.RateLimiter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public class BgnAnalytics {
    /**
     * Every static method reads and writes this one instance, so all state here is process-wide.
     */
    static final BgnAnalytics INSTANCE = new BgnAnalytics();
    /**
     * A single worker thread, so events handed to logAsync are delivered one at a time in
     * submission order.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Holds tasks waiting for third-party logging; enqueueTask removes duplicates and caps it at
     * 100, and InitTask replays a copy of it.
     */
    final Queue<Runnable> eventQueue = new LimitedQueue<>(100);
    /**
     * Tasks keyed by event key, run once an event with that key is reported; after running one,
     * runAndRemoveFromPending drops every entry whose list contains it.
     */
    private final Map<String, List<Runnable>> pendingByKey = Collections.synchronizedMap(new HashMap<>());
    /**
     * Keeps the most recent reported events, at most 100.
     */
    private final List<AnalyticsEvent> loggedEvents = Collections.synchronizedList(new LimitedArrayList<>(100));
    /**
     * Notified of each reported event; access is guarded by synchronizing on the list itself.
     */
    private final List<EventListener> listeners = new ArrayList<>(0);
    /**
     * Notified each time a user property is set or removed, under a lock on this list.
     */
    private final List<EventListener> userPropListeners = new ArrayList<>(0);
    /**
     * When set, supplies the Crashlytics user id in place of the advertising id.
     */
    private AppUtils.Supplier<String> userIdProvider = null;
    /**
     * A type counts as registered only while it has an entry here, and InitBuilder fills this
     * before initialize. Each queue holds component tasks that threw and must be retried. The map
     * is not synchronized.
     */
    final Map<AnalyticsComponentType, Queue<Runnable>> queuesByType = new HashMap<>();
    /**
     * Last state applied to each component; a missing entry means nothing was applied yet, so
     * setComponentState runs the first task whatever its target.
     */
    private final Map<AnalyticsComponentType, Boolean> componentStates = Collections.synchronizedMap(new HashMap<>());
    /**
     * Cached property values as strings, used to skip writing a value that has not changed.
     */
    private final Map<String, String> userProperties = Collections.synchronizedMap(new HashMap<>());
    private Application application;
    private final AtomicBoolean initStarted = new AtomicBoolean(false);
    /**
     * The user-level third-party switch, mirrored in preferences by setThirdPartyEnabledInternal.
     */
    private final AtomicBoolean thirdPartyActive = new AtomicBoolean(false);
    /**
     * Whether cross-promotion copies the medium and URL to the clipboard; setClipboardEnabled
     * allows this only on debuggable emulator builds.
     */
    private final AtomicBoolean clipboardCopy = new AtomicBoolean(false);
    public String utmMedium = "";
    public boolean autoInit = false;
    String flurryKey = "";
    /**
     * Sticky within the process: once any ConsentProvider reports acceptance it stays true,
     * because it is only ever OR-ed.
     */
    private boolean consentGranted = false;
    /**
     * True while queued tasks are being replayed; reads and writes go through initLock, and
     * waiters on initLock are woken when InitTask clears it.
     */
    boolean initializing = false;
    /**
     * Cached advertising id; it is empty after the first-run reset or a failed lookup.
     */
    private volatile String advertisingId = null;
    /**
     * Holds the prefix plus an underscore once initialize runs; a non-empty value alone makes
     * isConfigured true.
     */
    private volatile String eventPrefix = "";
    private volatile String utmSource = "";
    /**
     * When false, prefixKey strips the prefix from keys instead of adding it.
     */
    private volatile boolean prefixEnabled = true;
    /**
     * Serializes event delivery in logEventInternal and referrer handling in
     * handleReferrerBroadcast.
     */
    private final Object logLock = new Object();
    final Object initLock = new Object();
    /**
     * Held by InitTask while it replays queued tasks; runAfterInit checks Thread.holdsLock on it
     * to spot a call made from inside that replay.
     */
    final Object callbackLock = new Object();
    /**
     * Set when InitTask builds a Flurry session and cleared when stopFlurry ends it.
     */
    boolean flurrySessionActive = false;
    private boolean configured = false;

    public static EventBuilder eventFor(Context context, Object builder, String key) {
        // The current prefix is stored in the builder, and the name is sanitized and prefixed
        // inside EventBuilder.
        return newEvent(context, builder, INSTANCE.eventPrefix, key);
    }

    public static void setUserProperty(Context context, String key, Object value) {
        // Switches to the application context so the possibly deferred task does not hold an
        // activity.
        if (context != null && context.getApplicationContext() != context)
            context = context.getApplicationContext();

        final Context finalContext = context;
        Runnable setupPropertyTask = () -> setUserPropertyInternal(value, key, finalContext);
        // With consent and third-party logging on, the write happens now in the background;
        // otherwise it waits in eventQueue until InitTask replays it.
        if (isThirdPartyEnabled(context)) {
            AppUtils.runInBackgroundIf(true, setupPropertyTask);
        } else {
            enqueueTask(setupPropertyTask);
        }

    }

    public static EventBuilder newEventForKey(Context context, String key) {
        return newEvent(context, context, INSTANCE.eventPrefix, key);
    }

    public static InitBuilder newInitBuilder(Application application, String eventPrefix, String utmSource) {
        return new InitBuilder(application, eventPrefix, utmSource);
    }

    public static boolean isComponentRegistered(AnalyticsComponentType componentType) {
        // Registration is the presence of a queue for the type, created by InitBuilder and removed
        // for Flurry when no key is set.
        return INSTANCE.queuesByType.containsKey(componentType);
    }

    public static boolean isComponentEnabled(Context context, AnalyticsComponentType componentType) {
        // Needs a non-null context, a registered type and the component guard's approval; a null
        // context gives false.
        return context != null && isComponentRegistered(componentType) && AnalyticsComponentGuard.isComponentEnabled(context, componentType);
    }

    public static boolean isConfigured() {
        // Because initialize always stores the prefix plus an underscore, this is true from the
        // moment initialize runs.
        return (INSTANCE.configured && INSTANCE.application != null)
                || (INSTANCE.eventPrefix != null && !INSTANCE.eventPrefix.isEmpty());
    }

    public static boolean isDebugBuild() {
        return AppUtils.isDebuggable();
    }

    /**
     * Returns the default for a null map or a missing key; a key present with a null value returns
     * null.
     */
    private static <T> T getOrDefault(Map<String, T> map, String key, T defaultValue) {
        if (map == null) {
            return defaultValue;
        } else if (!map.containsKey(key)) {
            return defaultValue;
        } else {
            return map.get(key);
        }
    }

    public static EventBuilder newEvent(Context context, Object builder, String eventKey, String eventName) {
        // eventKey here is the stored prefix and eventName the event name, with spaces turned into
        // underscores.
        return new EventBuilder(context, builder, false, eventKey, sanitizeKey(eventName));
    }

    private static EventBuilder newRawEvent(Context context, String eventKey) {
        // Raw builders accept a null context and keep the key unprefixed; with a context,
        // prefixKey still runs, so a referrer key such as src_to_app_med_install gains the prefix
        // while handleRedirect keys already start with it.
        return new EventBuilder(context, context, true, "", sanitizeKey(eventKey));
    }

    private static Map<String, String> extractReferrer(Intent intent) {
        // With no referrer extra this returns an empty ordered map, which makes the caller skip
        // logging.
        if (hasReferrer(intent)) {
            return parseQuery(intent.getStringExtra("referrer"));
        } else {
            return new LinkedHashMap<>();
        }
    }

    private static String truncateKey(String oldKey) {
        // Keys longer than 40 characters are cut; a 45-character key keeps its first 40.
        return oldKey.length() > 40 ? oldKey.substring(0, 40) : oldKey;
    }

    private static boolean hasReferrer(Intent intent) {
        if (intent == null) {
            return false;
        } else {
            return !TextUtils.isEmpty(intent.getStringExtra("referrer"));
        }
    }

    public static boolean isThirdPartyEnabled(Context context) {
        // A null context is never enabled.
        if (context == null) return false;
        ConsentProvider consentProvider = AppUtils.findContextAny(context, ConsentProvider.class);
        if (consentProvider != null) {
            // OR-ing means one accepting provider enables consent for the rest of the process.
            INSTANCE.consentGranted |= consentProvider.isPrivacyAccepted();
        }
        // Both consent and the initialized state are needed.
        return INSTANCE.consentGranted && isThirdPartyInitialized();
    }

    public static boolean isThirdPartyInitialized() {
        // Needs the library configured, the stored third-party switch on and an application set.
        if (!isConfigured() || !INSTANCE.thirdPartyActive.get() || INSTANCE.application == null)
            return false;
        ConsentProvider consentProvider = AppUtils.findContextAny(INSTANCE.application, ConsentProvider.class);
        // An application with no ConsentProvider counts as allowing third-party SDKs.
        return consentProvider == null || !consentProvider.isThirdPartySdksDisabled();
    }

    /**
     * The checks throw on the caller's thread; state is stored at once and the SDK startup runs on
     * a background thread, so the call returns before Firebase is ready.
     */
    private static void initialize(Application application, String prefix, String utmSource, String utmMedium,
                                   InitializedListener listener, String flurryKey, String extraKey,
                                   IdCallback userIdCallback, boolean debugLogging) {
        // Consent is read later by casting the application, so it has to implement
        // ConsentProvider.
        if (!(application instanceof ConsentProvider)) {
            throw new IllegalStateException("The application class must extend from \"BGNApplication\" or explicitly implement the interface \"BGNConsentInterface\"");
        }
        // On non-debuggable builds InitBuilder registers Crashlytics by default, so this fires
        // only if setCrashlyticsEnabled(false) was called.
        if (!AppUtils.isDebuggable() && !isComponentRegistered(AnalyticsComponentType.CRASHLYTICS)) {
            throw new IllegalArgumentException("Crashlytics is disabled on release build and must be activated.");
        }
        ConsentProvider consentProvider = (ConsentProvider) application;
        AppUtils.initDebuggable(application);
        INSTANCE.application = application;
        // For example the prefix app becomes app_, so an event named open is sent as app_open.
        INSTANCE.eventPrefix = prefix + "_";
        INSTANCE.utmSource = utmSource;
        AnalyticsInitHelper.initialize(application);
        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(utmSource) && !isDebugBuild()) {
                    // Throwing on another thread reports the missing source without stopping this
                    // background setup.
                    AppUtils.throwOnNewThread(new IllegalStateException("A utm source has to be defined while initializing the library. Do NOT forget to set \"utmSource\" in the metadata as well or cross promotions will not be tracked down."));
                }
                FirebaseApp.initializeApp(application);
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(application);
                // The advertising id is loaded on yet another thread, so the user ids are set some
                // time after this line.
                fetchAdvertisingId(application, id -> applyUserId(firebaseAnalytics, userIdCallback, id));
                if (!TextUtils.isEmpty(flurryKey)) {
                    INSTANCE.flurryKey = flurryKey;
                }
                ApiClient.init(application);
                // Runs the retry queues of every registered type, for example tasks that
                // setComponentState queued because their SDK call threw before FirebaseApp
                // existed.
                runAllPending();
                if (consentProvider.isPrivacyAccepted()) {
                    // Given a listener, the app decides when to enable third-party logging;
                    // otherwise the persisted switch is restored, defaulting to off.
                    if (listener != null) {
                        listener.onInitialized();
                    } else {
                        setThirdPartyEnabled(application,
                                SharedPrefsWrapper.getPreferences(application)
                                        .getBoolean("com.example.analyticsmodule.THIRD_PARTY_SDKS_ACTIVE", false));
                    }
                }
                Logger.logVerbose("BGNAnalytics", "Initialize successful.");
            }
        });
    }

    private static void applyUserId(FirebaseAnalytics firebaseAnalytics, IdCallback callback, String userId) {
        // Crashlytics may get an id from userIdProvider, while Firebase Analytics and the callback
        // get the advertising id.
        String crashlyticsUserId = INSTANCE.userIdProvider == null ? userId : INSTANCE.userIdProvider.get();
        if (TextUtils.isEmpty(userId)) {
            // An empty id is recorded as a non-fatal exception but is still applied below.
            FirebaseCrashlytics.getInstance().recordException(new NullPointerException("UserID is either null or empty."));
        }
        FirebaseCrashlytics.getInstance().setUserId(crashlyticsUserId);
        firebaseAnalytics.setUserId(userId);
        if (callback != null) {
            callback.onResult(userId);
        }
    }

    public static void runWhenInitialized(Application application, Runnable init) {
        // When enabling has already happened the task runs now on the caller's thread; otherwise
        // it waits in eventQueue, where the oldest tasks fall out beyond 100.
        if (isThirdPartyEnabled(application)) {
            init.run();
        } else {
            enqueueTask(init);
            Logger.logVerbose("BGNAnalytics", "Added a custom task to initialize queue.");
        }
    }

    private static boolean isReferrerProcessed(Context context) {
        // Once set, handleReferrerBroadcast returns early, so the install event is logged at most
        // once per preferences store.
        return SharedPrefsWrapper.getPreferences(context).getBoolean("com.example.analyticsmodule.REFERRER_PROCESSED_KEY", false);
    }

    private static void markReferrerProcessed(Context context) {
        SharedPrefsWrapper.getPreferences(context).edit().putBoolean("com.example.analyticsmodule.REFERRER_PROCESSED_KEY", true).apply();
    }

    private static boolean containsRunnable(Runnable r, List<Runnable> runnables) {
        return runnables != null && runnables.contains(r);
    }

    private static void runAndRemoveFromPending(Runnable task) {
        // The task runs first, then every pendingByKey entry whose list holds it is removed.
        task.run();
        AppUtils.removeValuesSafe(INSTANCE.pendingByKey, values -> containsRunnable(task, values));
    }

    private static void applyFacebookAutoInit(boolean enabled, Application application) {
        // Enabling turns on auto init and automatic event logging, adds app-event logging on
        // debuggable builds, completes SDK setup and activates app event tracking.
        if (enabled) {
            FacebookSdk.setAutoInitEnabled(true);
            FacebookSdk.setAutoLogAppEventsEnabled(true);
            if (AppUtils.isDebuggable()) {
                FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
            }
            FacebookSdk.fullyInitialize();
            AppEventsLogger.activateApp(application);
        } else {
            FacebookSdk.setAutoInitEnabled(false);
            FacebookSdk.setAutoLogAppEventsEnabled(false);
        }
    }

    private static void toggleFacebook(boolean enable, Application application) {
        // Goes through setComponentState so repeated calls with the same target do nothing and a
        // throwing call is retried later.
        setComponentState(AnalyticsComponentType.FACEBOOK_ANALYTICS, enable, () -> applyFacebookAutoInit(enable, application));
    }

    static void initFacebook(Application application) {
        // Unregistered Facebook is left untouched.
        if (isComponentRegistered(AnalyticsComponentType.FACEBOOK_ANALYTICS)) {
            final boolean enable = AnalyticsComponentGuard.isComponentEnabled(application, AnalyticsComponentType.FACEBOOK_ANALYTICS);
            final Runnable updateTask = () -> toggleFacebook(enable, application);
            // When enabled but not yet initialized, the state change is deferred to the SDK's
            // initialization callback.
            if (enable && !FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(application, updateTask::run);
            } else {
                updateTask.run();
            }
        }
    }

    static void disableFacebookSdk(Application application) {
        // The application argument is not needed to turn Facebook off.
        setComponentState(AnalyticsComponentType.FACEBOOK_ANALYTICS, false, BgnAnalytics::disableFacebook);
    }

    static void initFirebaseAnalytics(Application application) {
        final boolean enable = AnalyticsComponentGuard.isComponentEnabled(application, AnalyticsComponentType.FIREBASE_ANALYTICS);
        // The target comes from the component guard, not from the third-party switch.
        setComponentState(AnalyticsComponentType.FIREBASE_ANALYTICS, enable, () -> setFirebaseAnalyticsEnabled(application, enable));
    }

    static void disableFirebaseAnalyticsSdk(Application application) {
        setComponentState(AnalyticsComponentType.FIREBASE_ANALYTICS, false, () -> disableFirebaseAnalytics(application));
    }

    static void initCrashlytics(Application application) {
        final boolean enable = AnalyticsComponentGuard.isComponentEnabled(application, AnalyticsComponentType.CRASHLYTICS);
        // As with Firebase, the guard decides whether collection is turned on or off.
        setComponentState(AnalyticsComponentType.CRASHLYTICS, enable, () -> setCrashlyticsEnabled(enable));
    }

    static void disableCrashlyticsSdk(Application application) {
        setComponentState(AnalyticsComponentType.CRASHLYTICS, false, BgnAnalytics::disableCrashlytics);
    }

    static void initFirebaseMessaging(Application application) {
        final boolean enable = AnalyticsComponentGuard.isComponentEnabled(application, AnalyticsComponentType.FIREBASE_MESSAGING);
        setComponentState(AnalyticsComponentType.FIREBASE_MESSAGING, enable, () -> setFirebaseMessagingEnabled(enable));
    }

    static void disableFirebaseMessagingSdk(Application application) {
        setComponentState(AnalyticsComponentType.FIREBASE_MESSAGING, false, BgnAnalytics::disableFirebaseMessaging);
    }

    /**
     * Runs the task only for registered types and only when no state is recorded or the target
     * differs; enabling a component already recorded as true does nothing. The state is stored
     * only after the task succeeds. A throwing task goes to the type's retry queue, created with
     * room for 10 if missing, and runAllPending runs it again.
     */
    static void setComponentState(AnalyticsComponentType componentType, boolean enable, Runnable task) {
        if (!isComponentRegistered(componentType))
            return;
        if (INSTANCE.componentStates.get(componentType) == null || enable != AppUtils.getOrDefaultValue(INSTANCE.componentStates, componentType, Boolean.FALSE).booleanValue()) {
            try {
                Logger.logVerbose("BGNAnalytics", "Changing state for component type: " + componentType + ", target state: " + enable);
                task.run();
                INSTANCE.componentStates.put(componentType, enable);
            } catch (Exception e) {
                Logger.logVerboseWithThrowable("BGNAnalytics", "Failed to execute code for analytics type: " + componentType + ", adding to init queue.", e);
                AppUtils.getOrCreate(INSTANCE.queuesByType, componentType, BgnAnalytics::newEventQueue).offer(task);
            }
        }
    }

    private static void setFirebaseAnalyticsEnabled(Application application, boolean enable) {
        // Initialized first because getInstance needs a FirebaseApp.
        FirebaseApp.initializeApp(application);
        // Each SDK call is wrapped separately so a failure in one does not stop the other;
        // performance collection follows the same flag.
        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(application);
            if (firebaseAnalytics != null) {
                firebaseAnalytics.setAnalyticsCollectionEnabled(enable);
            }
        } catch (Exception ignored) {

        }
        try {
            FirebasePerformance performance = FirebasePerformance.getInstance();
            if (performance != null) {
                performance.setPerformanceCollectionEnabled(enable);
            }
        } catch (Exception ignored) {

        }
    }

    private static void disableFirebaseAnalytics(Application application) {
        // Unlike the enabling path, this does not initialize FirebaseApp and does not touch
        // performance collection.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(application);
        if (firebaseAnalytics != null) {
            firebaseAnalytics.setAnalyticsCollectionEnabled(false);
        }
    }


    private static void setCrashlyticsEnabled(boolean enable) {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enable);
    }

    private static void disableCrashlytics() {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
    }

    private static void setFirebaseMessagingEnabled(boolean enable) {
        FirebaseMessaging.getInstance().setAutoInitEnabled(enable);
    }

    private static void disableFacebook() {
        FacebookSdk.setAutoInitEnabled(false);
        FacebookSdk.setAutoLogAppEventsEnabled(false);
    }

    private static void disableFirebaseMessaging() {
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
    }

    private static Queue newEventQueue() {
        // Used as the factory when setComponentState needs a retry queue that does not exist yet.
        return new LimitedQueue<>(10);
    }

    private static void logFlurry(String eventKey, List<AnalyticsParameter> params) {
        Map<String, String> hashParams = new HashMap<>();
        // Flurry takes only strings, so every value goes through toString(). Entries with a null
        // value are skipped.
        for (AnalyticsParameter param : params) {
            if (param.getValue() == null) continue;
            hashParams.put(param.getKey(), param.getValue().toString());
        }
        FlurryAgent.logEvent(eventKey, hashParams);

    }

    @SuppressLint("RestrictedApi")
    private static void logFacebook(Context context, String eventKey, List<AnalyticsParameter> params) {
        // Make sure facebook is fully initialized to log.
        if (FacebookSdk.isInitialized() && FacebookSdk.isFullyInitialized()) {
            AppEventsLogger.newLogger(context).logEvent(eventKey, toBundle(eventKey, params));
        }
    }

    private static void logFirebase(FirebaseAnalytics firebaseAnalytics, String eventKey, List<AnalyticsParameter> params) {
        firebaseAnalytics.logEvent(eventKey, toBundle(eventKey, params));
    }

    /**
     * A null key or value is reported to CrashReporter and skipped. Booleans become ints, true as
     * 1 and false as 0; types not listed, such as a Long 5, are stored as the string "5".
     */
    private static Bundle toBundle(String eventKey, List<AnalyticsParameter> params) {
        Bundle bundle = new Bundle();
        for (AnalyticsParameter param : params) {
            if (param.getKey() == null || param.getValue() == null) {
                CrashReporter.logException(new NullPointerException("One of the event key-value pairs is null, eventKey: " + eventKey));
            } else if (param.getValue() instanceof String) {
                bundle.putString(param.getKey(), (String) param.getValue());
            } else if (param.getValue() instanceof Integer) {
                bundle.putInt(param.getKey(), (Integer) param.getValue());
            } else if (param.getValue() instanceof Boolean) {
                bundle.putInt(param.getKey(), (Boolean) param.getValue() ? 1 : 0);
            } else if (param.getValue() instanceof Double) {
                bundle.putDouble(param.getKey(), (Double) param.getValue());
            } else if (param.getValue() instanceof Float) {
                bundle.putFloat(param.getKey(), (Float) param.getValue());
            } else {
                bundle.putString(param.getKey(), param.getValue().toString());
            }
        }

        return bundle;
    }

    private static String toJsonParams(List<AnalyticsParameter> params) {
        // Used only to format the parameters for the delivery log line.
        return GsonHolder.prettyGson.toJson(params);
    }

    public static void logCrossPromotion(Context context, final String applicationId, String utmMedium) {
        // Opens the store page with no campaign and without forcing the browser fallback.
        crossPromote(context, applicationId, utmMedium, null, false);
    }

    /**
     * Builds a store link whose referrer parameter carries utm_source, utm_medium and an optional
     * utm_campaign, URL-encoded after the application id. For source s, medium m and package p the
     * query becomes p&referrer=utm_source%3Ds%26utm_medium%3Dm.
     */
    public static void crossPromote(Context context, final String applicationId, final String utmMedium, final String posterUrl, boolean forceBrowser) {
        String queryString = "";
        // The referrer parameters are URL-encoded into the store link
        try {
            String referrerQueryString = "utm_source=" + INSTANCE.utmSource + "&utm_medium=" + utmMedium + (!TextUtils.isEmpty(posterUrl) ? ("&utm_campaign=" + posterUrl) : "");
            queryString = applicationId + "&referrer=" + URLEncoder.encode(referrerQueryString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.logErrorWithThrowable("BGNAnalytics", "Error parsing referrer URL: ", e);
        }
        // The query string stays empty only if the encoding failed.
        if (queryString.isEmpty()) return;
        // The suffix is used only in debug logging and the clipboard text.
        String finalMedium = utmMedium + promotionSuffix(applicationId);
        String promotionUrl = "https://play.google.com/store/apps/details?id=" + queryString;
        Intent appLinkIntent = new Intent(Intent.ACTION_VIEW);
        // Starting an activity from a non-activity context needs the NEW_TASK flag.
        if (!(context instanceof Activity))
            appLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // forceBrowser skips the first attempt and goes straight to the fallback branch.
            if (forceBrowser) throw new ActivityNotFoundException();
            appLinkIntent.setData(Uri.parse(promotionUrl));
            context.startActivity(appLinkIntent);
            if (AppUtils.isDebuggable()) {
                Logger.logInfo("BGNAnalytics", "Opening the cross promotion:\nqueryString: " + queryString + "\nurl: " + promotionUrl);
                Logger.logWarning("BGNAnalytics", "Target UTM medium: " + finalMedium);
            }
            if (INSTANCE.clipboardCopy.get()) {
                ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("main", finalMedium + "\t" + promotionUrl));
            }
        } catch (ActivityNotFoundException e1) {
            try {
                // The second attempt uses a URL built from the same query string; if it also finds
                // no handler, a toast is shown and any toast error is ignored.
                appLinkIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + queryString));
                context.startActivity(appLinkIntent);
                if (AppUtils.isDebuggable()) {
                    Logger.logVerbose("BGNAnalytics", "Opening the cross promotion:\nqueryString: " + queryString + "\nurl: " + promotionUrl);
                    Logger.logVerbose("BGNAnalytics", "Target UTM medium: " + finalMedium);
                }
                if (INSTANCE.clipboardCopy.get()) {
                    ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("main", finalMedium + "\t" + promotionUrl));
                }
            } catch (ActivityNotFoundException e2) {
                try {
                    Toast.makeText(context, "You do not have a browser to open this link.", Toast.LENGTH_SHORT).show();
                } catch (Exception ignored) {

                }
            }
        }
    }

    private static void runAllPending() {
        // Iterates the registered types without a lock, draining each queue in turn.
        for (AnalyticsComponentType componentType : INSTANCE.queuesByType.keySet()) {
            runPendingForType(componentType);
        }
    }

    private static void runPendingForType(AnalyticsComponentType componentType) {
        if (isComponentRegistered(componentType)) {
            Queue<Runnable> queue = INSTANCE.queuesByType.get(componentType);
            Objects.requireNonNull(queue);
            // Each task's exception is logged and swallowed so one failing task does not stop the
            // rest of the queue.
            AppUtils.drainQueueSafe(queue, new AppUtils.Consumer<Runnable>() {

                @Override
                public void run(Runnable value) {
                    try {
                        value.run();
                    } catch (Exception e) {
                        Logger.logError("BGNAnalytics", "Error while running code after init for type: " + componentType);
                    }
                }
            });
        }
    }

    /**
     * With the prefix on, null becomes an empty string, a key that already starts with the prefix
     * is kept and any other gets it added: with app_, open becomes app_open and app_open stays.
     * With it off, a leading prefix is removed.
     */
    private static String prefixKey(String key) {
        if (!INSTANCE.prefixEnabled) {
            return key.startsWith(INSTANCE.eventPrefix) ? key.replaceFirst(INSTANCE.eventPrefix, "") : key;
        }
        return key == null ? "" : key.startsWith(INSTANCE.eventPrefix) ? key : INSTANCE.eventPrefix + key;
    }

    public static void onActivityCreated(Activity activity) {

    }

    public static void onFragmentAttached(Fragment fragment) {

    }

    /**
     * Splits on & and each pair at its first =, URL-decoding both sides;
     * utm_source=a&utm_medium=b%20c gives utm_source a and utm_medium "b c". A pair without =
     * throws, which is caught, leaving only the pairs parsed before it; a null query gives an
     * empty map.
     */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        try {
            String[] urlParameters = query.split("&");
            for (String urlParameter : urlParameters) {
                int iEq = urlParameter.indexOf("=");
                params.put(URLDecoder.decode(urlParameter.substring(0, iEq), "UTF-8"), URLDecoder.decode(urlParameter.substring(iEq + 1), "UTF-8"));
            }
        } catch (Exception ignored) {

        }
        return params;
    }

    @Deprecated
    public static void handleReferrerBroadcast(Context context, Intent intent) {
        // Runs in the background under logLock, so two broadcasts cannot both pass the processed
        // check and log twice.
        AppUtils.runInBackground(new Runnable() {
            @SuppressLint("ApplySharedPref")
            @Override
            public void run() {
                synchronized (INSTANCE.logLock) {
                    if (isReferrerProcessed(context))
                        return;
                    if (hasReferrer(intent)) {
                        String referrer = intent.getStringExtra("referrer");
                        if (!TextUtils.isEmpty(referrer))
                            SharedPrefsWrapper.getPreferences(context).edit().putString("com.example.analyticsmodule.UTM_DATA", referrer).commit();
                    }
                    Map<String, String> referrerParams = extractReferrer(intent);
                    String source = getOrDefault(referrerParams, "utm_source", "");
                    String medium = getOrDefault(referrerParams, "utm_medium", "");
                    if (!source.isEmpty() && !medium.isEmpty()) {
                        // For source x, medium m and prefix app_ the key is x_to_app_m_install.
                        String eventKey = source + "_to_" + INSTANCE.eventPrefix + medium + "_install";

                        Logger.logInfo("BGNAnalytics", "Found referrer, generated key: " + eventKey);

                        newRawEvent(context, eventKey).send();
                    } else {
                        Logger.logWarning("BGNAnalytics", "Referrer broadcast has wrong generated key. Skipping logging.");
                    }

                    // The broadcast is marked processed whether or not an event was logged, so a
                    // later one is never handled.
                    markReferrerProcessed(context);
                }
            }
        });
    }

    public static void handleRedirect(Context context, Intent intent) {
        // The extra is the one buildPromotionIntent adds in the app that launched this one.
        String redirectedFrom = intent != null ? intent.getStringExtra("com.example.referrer_extra") : "";
        if (!TextUtils.isEmpty(redirectedFrom)) {
            // With prefix app_ and extra other_home the key is app_to_other_home_open.
            String eventKey = INSTANCE.eventPrefix + "to_" + redirectedFrom + "_open";

            Logger.logInfo("BGNAnalytics", "Found redirection from another app. Generated key: " + redirectedFrom);

            newRawEvent(context, eventKey).send();
        }
    }

    public static String getStoredAdvertisingId(Context context) {
        // Returns an empty string until loadAdvertisingId stores an id.
        return SharedPrefsWrapper.getPreferences(context).getString("com.example.analyticsmodule.ADVERTISEMENT_ID", "");
    }


    /**
     * Returns null when the context, package name, package manager or launch intent is missing;
     * otherwise the launch intent carries this app's prefix plus the medium, which the target app
     * reads in handleRedirect.
     */
    public static Intent buildPromotionIntent(Context context, String targetMedium, String promotionPackageName) {

        if (context == null || promotionPackageName == null || promotionPackageName.isEmpty())
            return null;
        PackageManager packageManager = context.getPackageManager();

        if (packageManager == null)
            return null;
        Intent homeIntent = packageManager.getLaunchIntentForPackage(promotionPackageName);
        if (homeIntent == null)
            return null;
        return homeIntent.putExtra("com.example.referrer_extra", INSTANCE.eventPrefix + targetMedium);
    }

    private static String promotionSuffix(String pkgName) {
        // Unknown packages get an empty suffix.
        switch (pkgName) {
            case "com.example.gamebooster3": return " (Game Booster)";
            case "com.example.globevpn": return " (Globe VPN)";
            case "com.example.dnschanger": return " (DNS Changer)";
            case "com.example.gamingvpn": return " (Gaming VPN)";
            case "com.example.launcher": return " (Home Screen)";
            case "com.example.hypervpn": return " (Cyberguard VPN)";
            case "com.example.applock": return " (App Locker)";
            case "com.example.netoptimizer": return " (Net Optimizer)";
        }
        return "";
    }

    public static void setThirdPartyEnabled(Application application, boolean enabled) {
        setThirdPartyEnabledInternal(application, enabled, false);
    }

    private static void enqueueTask(Runnable runnable) {
        synchronized (INSTANCE.eventQueue) {
            // Make sure the queue does not have duplicate runnables
            //noinspection StatementWithEmptyBody
            while (INSTANCE.eventQueue.remove(runnable)) ;
            INSTANCE.eventQueue.offer(runnable);

            // Make sure the queue does not pass the limit
            while (INSTANCE.eventQueue.size() > 100) {
                INSTANCE.eventQueue.poll();
            }
        }
    }

    public static void setClipboardEnabled(boolean enabled) {
        // Only debuggable builds on an emulator can turn copying on; any other call turns it off.
        if (AppUtils.isDebuggable() && DeviceUtils.isEmulator()) {
            INSTANCE.clipboardCopy.set(enabled);
        } else {
            INSTANCE.clipboardCopy.set(false);
        }
    }

    /**
     * External calls pass false: they return when the switch already has the requested value,
     * persist and store the new value, then run an InitTask in the background. With the flag true,
     * the early return and persistence are skipped.
     */
    private static void setThirdPartyEnabledInternal(Application application, boolean enabled, boolean fromInitializationSequence) {
        if (!isConfigured()) return;
        if (!fromInitializationSequence && INSTANCE.thirdPartyActive.get() == enabled)
            return;
        if (!fromInitializationSequence && enabled && !INSTANCE.eventQueue.isEmpty())
            INSTANCE.initializing = true;
        if (!fromInitializationSequence) {
            SharedPrefsWrapper.getPreferences(application).edit().putBoolean("com.example.analyticsmodule.THIRD_PARTY_SDKS_ACTIVE", enabled).apply();
            INSTANCE.thirdPartyActive.set(enabled);
        }
        AppUtils.runInBackground(new InitTask(enabled, application));
    }

    private static void logAsync(WeakReference<Context> context, String eventKey, List<AnalyticsParameter> params) {
        // Delivery happens on the single executor thread, never on the caller's.
        INSTANCE.executor.execute(() -> retryLogEvent(context, eventKey, params));
    }

    private static void queueTask(String eventKey, Runnable runnable) {
        enqueueTask(runnable);
        // Logs the key so queued work can be traced.
        Logger.logVerbose("BGNAnalytics", "Adding event with key to queue: " + eventKey);
    }

    /**
     * Booleans are stored as "1" or "0", other values as String.valueOf, and null removes the
     * property. An unchanged value returns early; otherwise the cache and listeners are updated
     * and the value goes to Firebase and Flurry, where registered, with SDK errors ignored.
     */
    private static void setUserPropertyInternal(Object variable, String key, Context context) {
        String strVariable;
        if (variable != null) {
            if (variable instanceof Boolean) {
                strVariable = Boolean.TRUE.equals(variable) ? "1" : "0";
            } else {
                strVariable = String.valueOf(variable);
            }
        } else {
            strVariable = null;
        }
        String oldVariable = INSTANCE.userProperties.get(key);
        // Covers both null, so removing a property that is not set is a no-op.
        if (AppUtils.safeEquals(oldVariable, strVariable)) {
            new StringBuilder().append("setUserProperty: Not setting user property for key: ").append(key)
                    .append(", value is the same: ").append(oldVariable);
            return;
        }
        if (strVariable == null) {
            String message = "Removing user property. Key: " + key;
            Log.i("BGNAnalytics", message);
            INSTANCE.userProperties.remove(key);
            synchronized (INSTANCE.userPropListeners) {
                // Listeners get an event carrying the log message and no parameters.
                AppUtils.forEachNonNullSafe(INSTANCE.userPropListeners, listener -> { listener.onEvent(new AnalyticsEvent(message, SystemClock.elapsedRealtime(), null)); });
            }
        } else {
            String message = "Setting user property. Key: " + key + ", value: " + strVariable;
            Log.i("BGNAnalytics", message);
            INSTANCE.userProperties.put(key, strVariable);
            synchronized (INSTANCE.userPropListeners) {
                AppUtils.forEachNonNullSafe(INSTANCE.userPropListeners, listener -> { listener.onEvent(new AnalyticsEvent(message, SystemClock.elapsedRealtime(), null)); });
            }
        }

        if (isComponentEnabled(context, AnalyticsComponentType.FIREBASE_ANALYTICS)) {
            try {
                FirebaseAnalytics.getInstance(context).setUserProperty(key, strVariable);
            } catch (Exception ignored) {

            }
        }
        if (isComponentEnabled(context, AnalyticsComponentType.FLURRY_ANALYTICS)) {
            try {
                if (strVariable == null) {
                    FlurryAgent.UserProperties.remove(key);
                } else {
                    FlurryAgent.UserProperties.set(key, strVariable);
                }
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Collects parameters under one event key; a builder marked invalid turns every public method
     * into a no-op.
     */
    public static class EventBuilder {
        private List<AnalyticsParameter> params = new ArrayList<>();
        private String key;
        private String eventKey;
        private Context context;
        private boolean valid = true;

        /**
         * A null context makes normal builders invalid, while raw ones keep the key truncated and
         * unprefixed. With a context the key is prefixed, then truncated to 40 characters. An
         * empty event name makes any builder invalid, with a stack trace logged on debuggable
         * builds. The prefix argument is kept in key.
         */
        public EventBuilder(Context context, Object builder, boolean rawKey, String prefix, String eventKey) {
            key = prefix;
            if (context == null) {
                if (!rawKey) {
                    Logger.logError("BGNAnalytics", "Skipping all functions, BGNAnalytics is not initialized properly.");
                    valid = false;
                } else {
                    this.context = null;
                    this.eventKey = truncateKey(eventKey);
                }
            } else {
                this.context = context.getApplicationContext();
                this.eventKey = truncateKey(prefixKey(eventKey));
            }
            if (TextUtils.isEmpty(eventKey)) {
                if (AppUtils.isDebuggable()) {
                    Logger.logErrorWithThrowable("BGNAnalytics", "Empty event key received in the app, dumping stack trace.", new Throwable());
                }
                valid = false;
            }
        }

        /**
         * Sends this event, then schedules a separate event with an action parameter holding the
         * URL; that key goes straight to logAsync, so it is neither prefixed nor truncated.
         */
        public void logAction(String redirectUrl) {
            if (!valid)
                return;
            send();
            runAfterInit(prefixKey(eventKey), () -> {
                AppUtils.runInBackgroundIf(true, () -> {
                    List<AnalyticsParameter> params = new ArrayList<>();
                    params.add(new AnalyticsParameter("action", redirectUrl));
                    BgnAnalytics.logAsync(new WeakReference<>(context), "BGN_CrossProm_redirect", params);
                });
            });
        }

        /**
         * Keys are sanitized, and adding an existing key replaces its value in place instead of
         * adding a second entry.
         */
        public EventBuilder addParam(String key, Object value) {
            if (!valid)
                return this;
            for (AnalyticsParameter param : params) {
                if (sanitizeKey(key).equals(param.getKey())) {
                    param.setValue(value);
                    return this;
                }
            }
            params.add(new AnalyticsParameter(sanitizeKey(key), value));
            return this;
        }

        /**
         * Debug-only check: it throws when privacy is accepted or no provider exists, the library
         * is unconfigured and the thread time exceeds 10 seconds.
         */
        private void checkInitialized(Context context) {
            if (context == null) return;
            if (context.getApplicationContext() != null) context = context.getApplicationContext();
            if (context instanceof ConsentProvider && !((ConsentProvider) context).isPrivacyAccepted())
                return;
            if (!isConfigured() && AppUtils.getThreadTimeMillis() > 10000L && AppUtils.isDebuggable())
                throw new IllegalStateException("BGNAnalytics library is not initialized 10 seconds after consent is passed. It needs to be initialized in the application class.");
        }

        private static void logAsyncStatic(WeakReference<Context> context, String eventKey, List<AnalyticsParameter> params) {
            // The key is prefixed again, a no-op when already prefixed, and truncated to 40
            // characters before delivery.
            BgnAnalytics.logAsync(context, truncateKey(prefixKey(eventKey)), params);
        }

        private void logWhenReady(MutableValue<Boolean> fromQueue, WeakReference<Context> context, String eventKey, List<AnalyticsParameter> params) {
            if (!valid)
                return;
            // The flag is TRUE when this runs synchronously inside send() and FALSE when it runs
            // later from the queue or a waiting thread.
            AppUtils.runInBackgroundIf(fromQueue.getValue(), () -> logAsyncStatic(context, eventKey, params));
        }

        /**
         * Disabled third-party logging queues the task; a call inside InitTask's replay runs it
         * now; a replay in progress on another thread sends it to a background wait; otherwise it
         * runs now.
         */
        private void runAfterInit(String eventKey, Runnable task) {
            if (isThirdPartyEnabled(context)) {
                boolean done;
                synchronized (INSTANCE.initLock) {
                    done = !INSTANCE.initializing;
                }
                // InitTask keeps initializing true while it replays under callbackLock, so without
                // this check replayed tasks would be sent to a waiting thread instead of running
                // in replay order.
                if (Thread.holdsLock(INSTANCE.callbackLock)) {
                    task.run();
                } else if (!done) {
                    runAfterInitAsync(eventKey, task);
                } else {
                    task.run();
                }
            } else {
                queueTask(eventKey, task);
            }
        }

        private void runAfterInitAsync(final String eventKey, final Runnable task) {
            AppUtils.runInBackground(() -> waitForInitialization(eventKey, task));
        }

        /**
         * Waits up to 10 seconds on initLock for InitTask's notifyAll, then calls runAfterInit
         * again, which may wait once more. The limiter counts waits in progress under this key;
         * once its limit is reached, new tasks return without running.
         */
        private void waitForInitialization(final String eventKey, final Runnable task) {
            if (RateLimiter.isLimitReached("waitInitializeQueue"))
                return;
            synchronized (INSTANCE.initLock) {
                if (INSTANCE.initializing) {
                    try {
                        // Wait up to 10 seconds for the initialization to finish.
                        INSTANCE.initLock.wait(10000L);
                    } catch (InterruptedException ignored) {

                    }
                }
            }

            RateLimiter.record("waitInitializeQueue");
            runAfterInit(eventKey, task);
            RateLimiter.decrement("waitInitializeQueue");
        }

        public void send() {
            if (!valid)
                return;
            checkInitialized(context);
            // The lambda captures the builder's own list, so parameters added after send() and
            // before a deferred run still reach the event.
            final List<AnalyticsParameter> paramsSafe = params;
            final WeakReference<Context> safeContext = new WeakReference<>(context);
            final String sessionKey = eventKey;
            final MutableValue<Boolean> isFromQueue = new MutableValue<>(Boolean.TRUE);
            // The key is prefixed here only for the queue log line.
            runAfterInit(prefixKey(sessionKey), () -> logWhenReady(isFromQueue, safeContext, sessionKey, paramsSafe));
            // Flipped after runAfterInit returns, so a task that ran synchronously saw TRUE and a
            // deferred one sees FALSE.
            isFromQueue.setValue(Boolean.FALSE);
        }
    }

    private static String sanitizeKey(String stringToTrim) {
        // Null becomes an empty string and spaces become underscores: Sign Up becomes Sign_Up.
        return stringToTrim == null ? "" : stringToTrim.replace(" ", "_");
    }

    /**
     * Logs screen_view with a screen_name parameter; with logTwice it also logs the name as its
     * own event, adding _view unless present, so home becomes home_view.
     */
    public static void logScreenView(Context context, String screenName, boolean logTwice) {
        if (TextUtils.isEmpty(screenName))
            return;
        newEventForKey(context, "screen_view").addParam("screen_name", screenName).send();
        if (logTwice) {
            if (!screenName.endsWith("_view"))
                screenName += "_view";
            newEventForKey(context, screenName).send();
        }
    }

    public interface InitializedListener {
        void onInitialized();
    }

    /**
     * The constructor registers Firebase Analytics and Messaging, plus Crashlytics on
     * non-debuggable builds; setters add or remove registrations, which must happen before
     * initialize because it checks them.
     */
    public static class InitBuilder {
        private final Application application;
        private final String eventPrefix;
        private final String utmSourceValue;
        private InitializedListener initListener;
        private String flurryApiKey = null;
        private String extraKey = null;
        private String utmMediumValue = null;
        private IdCallback userIdCallback = null;
        private boolean flurryEnabled = false;
        private boolean debugLogging = false;
        private boolean crashlyticsEnabled;

        @SuppressLint("CheckResult")
        public InitBuilder(Application application, String eventPrefix, String utmSource) {
            this.application = application;
            this.eventPrefix = eventPrefix;
            this.utmSourceValue = utmSource;

            AppUtils.initDebuggable(application);
            // Crashlytics defaults on for release builds and off for debuggable ones.
            crashlyticsEnabled = !AppUtils.isDebuggable();

            INSTANCE.queuesByType.put(AnalyticsComponentType.FIREBASE_ANALYTICS, new LimitedQueue<>(10));
            INSTANCE.queuesByType.put(AnalyticsComponentType.FIREBASE_MESSAGING, new LimitedQueue<>(10));
            // On debuggable builds this removes any Crashlytics registration left in the shared
            // map by an earlier builder.
            setCrashlyticsEnabled(crashlyticsEnabled);
        }

        public void initialize() {
            // Fields with no setter are passed as null or false.
            BgnAnalytics.initialize(application, eventPrefix, utmSourceValue, utmMediumValue, initListener, flurryApiKey, extraKey, userIdCallback, debugLogging);
        }

        public InitBuilder setCrashlyticsEnabled(boolean enable) {
            crashlyticsEnabled = enable;
            if (enable) {
                // Replaces any existing Crashlytics queue with an empty one, dropping tasks it
                // held.
                INSTANCE.queuesByType.put(AnalyticsComponentType.CRASHLYTICS, new LimitedQueue<>(10));
            } else {
                INSTANCE.queuesByType.remove(AnalyticsComponentType.CRASHLYTICS);
            }
            return this;
        }

        public InitBuilder setFlurryKey(String flurryApiKey) {
            this.flurryApiKey = flurryApiKey;
            // InitTask removes this registration again if the key turns out empty.
            INSTANCE.queuesByType.put(AnalyticsComponentType.FLURRY_ANALYTICS, new LimitedQueue<>(10));
            return this;
        }

        public InitBuilder setInitializedListener(InitializedListener listener) {
            this.initListener = listener;
            return this;
        }

    }

    private static void retryLogEvent(WeakReference<Context> context, String eventKey, List<AnalyticsParameter> params) {
        // Called on the executor thread from logAsync.
        logEventInternal(context, eventKey, params);
    }

    /**
     * Under logLock it drops the event when third-party logging is off or the key is empty, then
     * sends it to each enabled component. After the lock, an unreported event goes back to
     * eventQueue for InitTask to replay, while a reported one is recorded, runs its pending tasks
     * and reaches listeners.
     */
    private static void logEventInternal(WeakReference<Context> context, String eventKey, List<AnalyticsParameter> params) {
        boolean valid;

        // Make sure only one thread has access to this
        synchronized (INSTANCE.logLock) {

            // Otherwise overload of events registered are firing when the consent was refused
            if (!isThirdPartyEnabled(context.get())) {

                if (AppUtils.isDebuggable()) {
                    Logger.logInfo("BGNAnalytics", "Third party SDKs are not enabled, skipping logging event: " + eventKey);
                }
                return;
            }
            if (TextUtils.isEmpty(eventKey)) {
                Logger.logInfo("BGNAnalytics", "Skipping logging empty event.");
                return;
            }
            // Only Firebase or Facebook delivery marks the event reported; Flurry alone leaves
            // this false, so the event is re-queued.
            valid = false;
            if (context.get() != null) {
                Context currentContext = context.get();
                Logger.logInfo("BGNAnalytics", "Event sending to analytics with key: " + eventKey + ", events (key, value): " + toJsonParams(params));
                if (isComponentEnabled(currentContext, AnalyticsComponentType.FIREBASE_ANALYTICS)) {
                    Logger.logInfo("BGNAnalytics", "Event sending to firebase.");
                    logFirebase(FirebaseAnalytics.getInstance(currentContext), eventKey, params);
                    valid = true;
                }
                if (isComponentEnabled(currentContext, AnalyticsComponentType.FLURRY_ANALYTICS)) {
                    Logger.logInfo("BGNAnalytics", "Event sending to Flurry.");
                    logFlurry(eventKey, params);
                }
                if (isComponentEnabled(currentContext, AnalyticsComponentType.FACEBOOK_ANALYTICS)) {
                    Logger.logInfo("BGNAnalytics", "Event sending to Facebook.");
                    logFacebook(currentContext, eventKey, params);
                    valid = true;
                }
            } else {
                Logger.logWarning("BGNAnalytics", "Context became null, skipping logging.");
                // A collected context is reported as a non-fatal exception and the event is
                // re-queued.
                CrashReporter.logException(new NullPointerException("Context became null, skipping logging."));
            }
        }
        if (!valid) {
            Logger.logInfo("BGNAnalytics", "Event sending to result: Event was not reported.");
            queueTask(eventKey, () -> retryLogEventFromQueue(context, eventKey, params));
        } else {
            AnalyticsEvent event = AnalyticsEvent.create(eventKey, params);
            INSTANCE.loggedEvents.add(event);
            // Pending tasks for this key run once and the list is then cleared.
            List<Runnable> pending = INSTANCE.pendingByKey.get(eventKey);
            if (pending != null && pending.size() > 0) {
                AppUtils.forEachNonNullSafe(pending, BgnAnalytics::runAndRemoveFromPending);
                pending.clear();
            }
            synchronized (INSTANCE.listeners) {
                AppUtils.forEachNonNullSafe(INSTANCE.listeners, listener -> listener.onEvent(event));
            }
        }
    }

    private static void retryLogEventFromQueue(WeakReference<Context> context, String eventKey, List<AnalyticsParameter> params) {
        // Invoked when InitTask replays the re-queued task.
        logEventInternal(context, eventKey, params);
    }

    /**
     * The callback runs on the background thread, not the caller's.
     */
    static void fetchAdvertisingId(Context context, IdCallback callback) {
        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                loadAdvertisingId(context, callback);
            }
        });
    }

    /**
     * With no cached id, it clears the stored id on first run, otherwise reads the stored one, and
     * if still empty asks Play services, saving any non-empty result. The callback then gets
     * whatever was found, even if empty. With a cached id, the callback runs only when it is
     * non-empty.
     */
    private static void loadAdvertisingId(Context context, IdCallback callback) {
        if (TextUtils.isEmpty(INSTANCE.advertisingId) && context != null) {
            SharedPreferences preferences = SharedPrefsWrapper.getPreferences(context);
            // The controller flag makes the stored id reset once per preferences store, forcing a
            // fresh lookup on the first run.
            if (preferences.getInt("com.example.analyticsmodule.AD_ID_CONTROLLER", 0) == 0) {
                preferences.edit().putInt("com.example.analyticsmodule.AD_ID_CONTROLLER", 1)
                        .putString("com.example.analyticsmodule.ADVERTISEMENT_ID", "").apply();
                INSTANCE.advertisingId = "";
            } else {
                INSTANCE.advertisingId = preferences.getString("com.example.analyticsmodule.ADVERTISEMENT_ID", "");
            }
            if (TextUtils.isEmpty(INSTANCE.advertisingId)) {
                try {
                    INSTANCE.advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                    if (!TextUtils.isEmpty(INSTANCE.advertisingId)) {
                        preferences.edit().putString("com.example.analyticsmodule.ADVERTISEMENT_ID", INSTANCE.advertisingId).apply();
                        Logger.logInfo("BGNAnalytics-ads", INSTANCE.advertisingId);
                    }
                } catch (IOException e) {
                    // On any lookup failure the error is logged and the id stays empty, but the
                    // callback is still called.
                    Logger.logErrorWithThrowable("BGNAnalytics", "Google Play adId client not available. IO.", AppUtils.asException(e));
                } catch (GooglePlayServicesNotAvailableException e) {
                    Logger.logErrorWithThrowable("BGNAnalytics", "Google Play adId client not available. Services.", AppUtils.asException(e));
                } catch (GooglePlayServicesRepairableException e) {
                    Logger.logErrorWithThrowable("BGNAnalytics", "Google Play adId client not available. Services repairable.", AppUtils.asException(e));
                }
            }
            if (callback != null) {
                callback.onResult(INSTANCE.advertisingId);
            }
        } else if (callback != null && !TextUtils.isEmpty(INSTANCE.advertisingId)) {
            // The id was already loaded earlier, hand it to this caller too
            callback.onResult(INSTANCE.advertisingId);
        }
    }
}
