/*
 * Holds process-wide debug flag state in static members. Boolean flags live in a SharedPreferences
 * file opened once by init. When a key has no stored value, its default comes from an override
 * map, which is only filled on debuggable builds, and otherwise from whether the build is
 * debuggable. init also registers a receiver for three actions prefixed with the package name: two
 * switch remote config and test ads on or off together, and the third opens the panel over the
 * current activity. registerSecretTap opens the panel after repeated taps on a view. Flag writes
 * report real changes to the application through onEvent, and isLocked decides which panel
 * switches are frozen.
 */
package com.syvano.core.debugpanel;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.syvano.core.BaseApplication;
import com.syvano.core.BgnBaseActivity;
import com.syvano.core.LifecycleCallbacks;
import com.syvano.core.LifecycleOwner;
import com.syvano.core.debugpanel.items.DebugPanelItem;

import app.support2.AppUtils;
import app.support2.DeviceUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class DebugPanelSettings {
    static final String KEY_SHOW_ADS = "show_ads";
    static final String KEY_TEST_ADS = "test_ads";
    static final String KEY_REMOTE_CONFIG = "remote_config";
    static final String KEY_PREMIUM = "premium";
    /**
     * Text the panel's watcher compares against the password field; it is stored hex-encoded and
     * decoded once at class load by decodeHex.
     */
    static final String fallbackKey = decodeHex("6b696e67627572676572");
    /**
     * Built from an empty array, so the debug-build branch of isLocked matches no key.
     */
    static final List<String> debugOnlyKeys = AppUtils.listOf(new String[0]);
    // Keys whose switches are always locked in the panel.
    static final List<String> enabledKeys = new ArrayList<>();
    /**
     * Inflated by the panel activity in onCreate. add keeps duplicates, so an item added twice is
     * inflated twice.
     */
    static final List<DebugPanelItem<?>> panelItems = new ArrayList<>(0);
    private static final String logTag = DebugPanelSettings.class.getSimpleName();
    /**
     * Per-key default for readFlagFrom, used only when the preferences hold no value for the key.
     */
    private static final Map<String, Boolean> overrides = new HashMap<>();
    /**
     * Guards init, so only the first call opens the preferences and registers the receiver.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Each of these suffixes is appended to the package name to form a broadcast action in init.
     */
    private static final byte[] enableActionSuffix = new byte[]{0x5f, 0x41, 0x43, 0x54, 0x49, 0x56, 0x41, 0x54, 0x45, 0x5f, 0x54, 0x45, 0x53, 0x54, 0x5f, 0x4d, 0x4f, 0x44, 0x45};
    private static final byte[] disableActionSuffix = new byte[]{0x5f, 0x44, 0x45, 0x41, 0x43, 0x54, 0x49, 0x56, 0x41, 0x54, 0x45, 0x5f, 0x54, 0x45, 0x53, 0x54, 0x5f, 0x4d, 0x4f, 0x44, 0x45};
    private static final byte[] openActionSuffix = new byte[]{0x5f, 0x4f, 0x50, 0x45, 0x4e, 0x5f, 0x44, 0x45, 0x42, 0x55, 0x47, 0x5f, 0x50, 0x41, 0x4e, 0x45, 0x4c};
    /**
     * Null until init; before then readFlag returns false and setFlag writes nothing.
     */
    private static SharedPreferences preferences;
    private static boolean debugBuild;
    private static Class<? extends BgnBaseActivity> panelActivityClass = BGNDefaultPanelActivity.class;
    /**
     * Static, so one count is shared by every view passed to registerSecretTap, and each
     * registration resets it to zero.
     */
    private static int tapCount = 0;

    private DebugPanelSettings() {
    }

    public static void addPanelItem(@NonNull DebugPanelItem<?> item) {
        panelItems.add(item);
    }

    @SuppressLint("RestrictedApi")
    public static void registerSecretTap(@NonNull LifecycleOwner<?> owner, @NonNull View v) {
        tapCount = 0;
        owner.addLifecycleCallbacks(new LifecycleCallbacks() {
            @Override
            public void onDestroy(LifecycleOwner component) {
                v.setOnClickListener(null);
            }
        });

        // 15 taps on the provided view will open the debug panel.
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v1) {
                tapCount++;
                if (tapCount >= 15) {
                    tapCount = 0;
                    openPanel(owner);
                }
            }
        });
    }

    /**
     * Turns each pair of hex digits into one byte, e.g. "4a" gives (4 << 4) + 10 = 74, then reads
     * the bytes as UTF-8. The input needs an even number of hex digits.
     */
    private static String decodeHex(String str) {
        int len = str.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                    + Character.digit(str.charAt(i + 1), 16));
        }

        String out;
        try {
            // UTF-8 is a standard charset on the platform, so the empty-string branch exists only
            // to handle the checked exception.
            out = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException ignore) {
            out = "";
        }

        return out;
    }

    public static void init(@NonNull Context appContext) {
        // compareAndSet makes repeated or concurrent calls no-ops after the first.
        if (initialized.compareAndSet(false, true)) {
            // The build counts as debuggable when the manifest's debuggable flag is set. The log
            // prints the masked flag bits, not the boolean.
            int flags = appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE;
            boolean isDebug = flags != 0;
            preferences = appContext.getSharedPreferences("com.appmaker.analyticsmodule.debug_preferences", Context.MODE_MULTI_PROCESS);
            debugBuild = isDebug;
            Log.i(logTag, "isDebug: " + flags);

            // These defaults take effect only on debuggable builds, since setOverride drops them
            // otherwise. Test ads default to on except on emulators.
            setOverride(KEY_SHOW_ADS, false);
            setOverride(KEY_TEST_ADS, !DeviceUtils.isEmulator());
            setOverride(KEY_PREMIUM, false);

            final String enableAction = appContext.getPackageName() + AppUtils.bytesToString(DebugPanelSettings.enableActionSuffix);
            final String disableAction = appContext.getPackageName() + AppUtils.bytesToString(DebugPanelSettings.disableActionSuffix);
            final String openAction = appContext.getPackageName() + AppUtils.bytesToString(DebugPanelSettings.openActionSuffix);
            IntentFilter filter = new IntentFilter(enableAction);
            filter.addAction(disableAction);
            filter.addAction(openAction);

            // From Android 14 a runtime receiver must declare its export state. Both branches
            // handle the actions the same way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                appContext.registerReceiver(new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The enable action turns on both remote config and test ads. It is
                        // ignored when no BaseApplication can be found from appContext.
                        if (enableAction.equals(AppUtils.getAction(intent))) {
                            BaseApplication baseApp = AppUtils.findContext(appContext, BaseApplication.class);
                            if (baseApp != null) {
                                setFlag(baseApp, KEY_REMOTE_CONFIG, true);
                                setFlag(baseApp, KEY_TEST_ADS, true);
                            }
                        } else if (disableAction.equals(AppUtils.getAction(intent))) {
                            BaseApplication baseApp = AppUtils.findContext(appContext, BaseApplication.class);
                            if (baseApp != null) {
                                setFlag(baseApp, KEY_REMOTE_CONFIG, false);
                                setFlag(baseApp, KEY_TEST_ADS, false);
                            }
                        } else if (openAction.equals(AppUtils.getAction(intent))) {
                            BaseApplication baseApp = AppUtils.findContext(appContext, BaseApplication.class);
                            if (baseApp != null) {
                                BgnBaseActivity baseActivity = baseApp.currentBaseActivity();
                                if (baseActivity != null) {
                                    // Opened from a broadcast with the password check off, so the
                                    // panel hides its password row.
                                    startPanel(baseActivity, false);
                                }
                            }
                        }
                    }
                }, filter, Context.RECEIVER_EXPORTED);
            } else {
                appContext.registerReceiver(new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Same action handling as the Android 14 branch above.
                        if (enableAction.equals(AppUtils.getAction(intent))) {
                            BaseApplication baseApp = AppUtils.findContext(appContext, BaseApplication.class);
                            if (baseApp != null) {
                                setFlag(baseApp, KEY_REMOTE_CONFIG, true);
                                setFlag(baseApp, KEY_TEST_ADS, true);
                            }
                        } else if (disableAction.equals(AppUtils.getAction(intent))) {
                            BaseApplication baseApp = AppUtils.findContext(appContext, BaseApplication.class);
                            if (baseApp != null) {
                                setFlag(baseApp, KEY_REMOTE_CONFIG, false);
                                setFlag(baseApp, KEY_TEST_ADS, false);
                            }
                        } else if (openAction.equals(AppUtils.getAction(intent))) {
                            BaseApplication baseApp = AppUtils.findContext(appContext, BaseApplication.class);
                            if (baseApp != null) {
                                BgnBaseActivity baseActivity = baseApp.currentBaseActivity();
                                if (baseActivity != null) {
                                    startPanel(baseActivity, false);
                                }
                            }
                        }
                    }
                }, filter);
            }

        }
    }

    static boolean isDebugBuild() {
        return debugBuild;
    }

    public static boolean readFlag(@NonNull String key) {
        // Returns false before init. After init, a stored value wins, then any override, then the
        // debuggable state.
        return AppUtils.mapNonNullOr(preferences, false, sp -> readFlagFrom(key, sp));
    }

    public static boolean isRemoteConfigOn() {
        ensureInitialized();
        return readFlag(KEY_REMOTE_CONFIG);
    }

    public static boolean isShowAds() {
        ensureInitialized();
        return readFlag(KEY_SHOW_ADS);
    }

    @NonNull
    private static Boolean readFlagFrom(@NonNull String key, @NonNull SharedPreferences prefs) {
        // Example: on a debug build with nothing stored, "show_ads" gives its override false, and
        // a key with no override gives true.
        return prefs.getBoolean(key, AppUtils.getOrDefaultValue(overrides, key, debugBuild));
    }

    private static void writeFlag(@NonNull String key, boolean value,
                                  @NonNull BaseApplication baseApplication,
                                  @NonNull SharedPreferences prefs) {
        // The previous value comes through readFlag, which reads the static preferences. onEvent
        // fires only when the value actually changes.
        boolean previousValue = readFlag(key);
        prefs.edit().putBoolean(key, value).apply();
        if (previousValue != value) {
            baseApplication.onEvent(key, previousValue, value);
        }
    }

    private static void ensureInitialized() {
        initialized.get();
    }

    static void setFlag(@NonNull BaseApplication baseApplication, @NonNull String key, boolean value) {
        ensureInitialized();
        AppUtils.ifNotNull(preferences, sp -> writeFlag(key, value, baseApplication, sp));
    }

    public static void setOverride(@NonNull String key, boolean value) {
        ensureInitialized();
        // On non-debuggable builds nothing is stored, so defaults fall back to the debuggable
        // state, which is false.
        if (debugBuild) {
            DebugPanelSettings.overrides.put(key, value);
        }
    }

    private static void openPanel(@NonNull LifecycleOwner<?> owner) {
        startPanel(owner, true);
    }

    private static void startPanel(@NonNull LifecycleOwner<?> owner, boolean passwordCheck) {
        // The passwordCheck value goes under the extra name shared with
        // BGNDebugPanelActivityHandler; false hides the password row.
        owner.asContext().startActivity(
                new Intent(owner.asContext(), panelActivityClass)
                        .putExtra(AppUtils.bytesToString(BGNDebugPanelActivityHandler.passwordExtraKey), passwordCheck)
        );
    }

    public static boolean isLocked(String debugKey) {
        // A null or empty key is never locked. enabledKeys lock on any build, and debugOnlyKeys
        // lock only on debug builds.
        return !TextUtils.isEmpty(debugKey) && ((enabledKeys.contains(debugKey) || (isDebugBuild() && debugOnlyKeys.contains(debugKey))));
    }
}
