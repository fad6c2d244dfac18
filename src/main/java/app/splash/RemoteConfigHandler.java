/*
 * Loads Firebase Remote Config at construction and reports the outcome to listeners, allowing up
 * to three attempts. Each attempt is a chain of Task completion callbacks: the short path calls
 * fetchAndActivate, while the debug-panel path sets fetch settings, defaults, fetch and activate
 * one step at a time. A failed step re-enters fetchWithRetry with the count raised by one;
 * reaching RETRY_COUNT, or having no config instance, sets failed and notifies queued listeners.
 * The activated and failed flags decide whether addListener answers at once or queues, and retry
 * or isActivated restart from zero after failure.
 */
package app.splash;

import android.app.Application;
import android.util.Log;

import com.syvano.core.debugpanel.DebugPanelSettings;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import config.RemoteConfigDefaults;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class RemoteConfigHandler implements RemoteConfigSource {

    private static final String TAG = "RemoteConfigHandler";

    /**
     * Used as the minimum fetch interval in seconds on the debug-panel path, though that path then
     * fetches with an interval of zero.
     */
    private static final long FETCH_RETRY_TIME = 60;

    private static final int RETRY_COUNT = 3;

    /**
     * Iteration runs over a snapshot, so a listener may remove itself during its callback without
     * ConcurrentModificationException; the set holds each listener once.
     */
    private final Set<ConfigListener> listeners = new CopyOnWriteArraySet<>();

    private final FirebaseRemoteConfig remoteConfig;

    private boolean activated = false;

    private boolean failed = false;

    public RemoteConfigHandler(Application application) {
        // Initialize firebase.
        FirebaseApp.initializeApp(application);
        FirebaseRemoteConfig config;
        // If getInstance throws, the handler is marked failed with no config; the fetch below then
        // fails at once, and getValue returns null.
        try {
            config = FirebaseRemoteConfig.getInstance();
        } catch (Exception ex) {
            failed = true;
            config = null;
        }
        remoteConfig = config;

        // Fetch initial remote config.
        fetchWithRetry(0);
    }

    private void notifyFailure() {
        for (ConfigListener listener : listeners) {
            listener.onConfigFailed();
        }
        // Clearing after notifying means each queued listener hears one outcome and is dropped;
        // listeners added later are answered from the flags in addListener.
        listeners.clear();
    }

    private void notifySuccess() {
        for (ConfigListener listener : listeners) {
            listener.onConfigLoaded();
        }
        listeners.clear();
    }

    private void fetchWithRetry(int times) {
        // Example: attempts run with times 0, 1 and 2; the third failure calls in with 3, which
        // equals RETRY_COUNT, so loading stops as failed.
        if (failed || remoteConfig == null || times >= RETRY_COUNT) {
            failed = true;
            notifyFailure();
            return;
        }

        // With the debug panel option on, apply settings and run each step separately.
        if (DebugPanelSettings.isRemoteConfigOn()) {
            remoteConfig.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(FETCH_RETRY_TIME)
                    .build())
                    .addOnCompleteListener(task -> onSettingsSet(times, task));
        } else {
            remoteConfig.setDefaultsAsync(RemoteConfigDefaults.getDefaults());
            // The defaults call is not awaited here; only the fetchAndActivate result decides
            // success or retry, and a failure here retries without logging.
            remoteConfig.fetchAndActivate()
                    .addOnCompleteListener(task -> onFetchResult(times, task));
        }
    }

    private void onActivated(int times, Task<Boolean> task) {
        // Success depends on the task completing, not on the Boolean it carries; onFetchResult
        // treats its task the same way.
        if (task.isSuccessful()) {
            activated = true;
            notifySuccess();
            return;
        }

        logAndRetry(times + 1, "Firebase remote config fetched values not activated.", task.getException());
    }

    private void onFetched(int times, Task<Void> task) {
        if (task.isSuccessful()) {
            remoteConfig.activate()
                    .addOnCompleteListener(newTask -> onActivated(times, newTask));
        } else {
            logAndRetry(times + 1, "Firebase remote config not connected.", task.getException());
        }
    }

    private void onDefaultsSet(int times, Task<Void> task) {
        if (task.isSuccessful()) {
            remoteConfig.fetch(0L)
                    .addOnCompleteListener(newTask -> onFetched(times, newTask));
        } else {
            logAndRetry(times + 1, "Firebase remote config default values did not set.", task.getException());
        }
    }

    private void onSettingsSet(int times, Task<Void> task) {
        if (task.isSuccessful()) {
            remoteConfig.setDefaultsAsync(RemoteConfigDefaults.getDefaults())
                    .addOnCompleteListener(newTask -> onDefaultsSet(times, newTask));
        } else {
            logAndRetry(times + 1, "Firebase remote config settings did not set.", task.getException());
        }
    }

    private void onFetchResult(int times, Task<Boolean> task) {
        if (task.isSuccessful()) {
            activated = true;
            notifySuccess();
        } else {
            fetchWithRetry(times + 1);
        }
    }

    /**
     * times already includes the increment; the retry restarts from the first step of its path,
     * not from the step that failed.
     */
    private void logAndRetry(int times, String message, Throwable ex) {
        Log.e(TAG, message, ex);
        fetchWithRetry(times);
    }

    @Override
    public void addListener(ConfigListener configListener) {
        if (activated) {
            configListener.onConfigLoaded();
        } else if (failed) {
            configListener.onConfigFailed();
        } else {
            listeners.add(configListener);
        }
    }

    @Override
    public boolean isFailed() {
        return failed;
    }

    @Override
    public boolean isActivated() {
        // Checking the state after a failure starts a new round of attempts, yet this call still
        // reports false.
        if (failed) {
            retry();
            return false;
        }
        return activated;
    }

    @Override
    public FirebaseRemoteConfigValue getValue(String key) {
        if (remoteConfig != null) return remoteConfig.getValue(key);
        return null;
    }

    public void removeListener(ConfigListener configListener) {
        listeners.remove(configListener);
    }

    public void retry() {
        if (!failed) return;

        activated = false;
        failed = false;
        fetchWithRetry(0);
    }
}
