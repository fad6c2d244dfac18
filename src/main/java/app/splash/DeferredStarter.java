/*
 * Sends an analytics event, keyed by the name given at construction, when a result arrives, at
 * most once between pauses of the owning fragment. The instance registers itself as that
 * fragment's lifecycle callbacks. onResult sends at once if the application is known; otherwise it
 * marks the event pending until onAttach supplies the application and replays it. onPause clears
 * the sent flag, so the next result after a pause sends again, and the remaining callbacks only
 * forward to LifecycleDefaults.
 */
package app.splash;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.syvano.analytics.BgnAnalytics;
import com.syvano.core.BaseFragment;
import com.syvano.core.LifecycleCallbacks;
import com.syvano.core.LifecycleDefaults;
import com.syvano.core.LifecycleOwner;

public class DeferredStarter implements ResultListener, LifecycleCallbacks {
    private final String name;
    private Application application;
    /**
     * started blocks repeat sends until the next pause; pending records a result that arrived
     * before an application was available.
     */
    private boolean started = false, pending = false;

    public DeferredStarter(BaseFragment fragment, String name) {
        this.name = name;
        // The fragment may not have an activity yet; application then stays null and any send
        // waits for attachActivity.
        if (fragment.getActivity() != null) {
            application = fragment.getActivity().getApplication();
        }

        fragment.addLifecycleCallbacks(this);
    }

    /**
     * firstAttempt does not change the outcome. Example: a result before attach sets pending;
     * onAttach then calls back with false and sends; a second result before onPause returns early.
     */
    @Override
    public void onResult(boolean firstAttempt) {
        if (started) return;

        if (application != null) {
            BgnAnalytics.newEventForKey(application, name).send();
            started = true;
        } else {
            // Sent once the fragment is attached and the application is known.
            pending = true;
        }
    }

    @Override
    public void onDestroy(LifecycleOwner lifecycleOwner) {
        LifecycleDefaults.onDestroy(this, lifecycleOwner);
    }

    @Override
    public boolean onKeyEvent(LifecycleOwner lifecycleOwner, KeyEvent event) {
        return LifecycleDefaults.onKeyEvent(this, lifecycleOwner, event);
    }

    @Override
    public void onCreate(LifecycleOwner lifecycleOwner, Bundle savedInstanceState) {
        LifecycleDefaults.onCreate(this, lifecycleOwner, savedInstanceState);
    }

    @Override
    public void onResume(LifecycleOwner lifecycleOwner) {
        LifecycleDefaults.onResume(this, lifecycleOwner);
    }

    @Override
    public void onSaveInstanceState(LifecycleOwner lifecycleOwner, Bundle outState) {
        LifecycleDefaults.onSaveInstanceState(this, lifecycleOwner, outState);
    }

    @Override
    public void onStart(LifecycleOwner lifecycleOwner) {
        LifecycleDefaults.onStart(this, lifecycleOwner);
    }

    /**
     * Takes the application from the fragment's activity and, if a result came in earlier, clears
     * pending before replaying it, so a later attach does not send the same result again.
     */
    public void attachActivity(BaseFragment fragment) {
        application = fragment.requireActivity().getApplication();
        if (pending) {
            pending = false;
            onResult(false);
        }
    }

    /**
     * The fragment argument is not used; only the flag is cleared, which lets onResult send again.
     */
    public void resetStarted(BaseFragment fragment) {
        started = false;
    }

    /**
     * The owner must be a BaseFragment or the cast throws ClassCastException; the same holds in
     * onAttach.
     */
    @Override
    public void onPause(LifecycleOwner lifecycleOwner) {
        resetStarted((BaseFragment) lifecycleOwner);
    }

    @Override
    public void onAttach(LifecycleOwner lifecycleOwner) {
        attachActivity((BaseFragment) lifecycleOwner);
    }

    @Override
    public void onWindowFocusChanged(LifecycleOwner lifecycleOwner, boolean hasFocus) {
        LifecycleDefaults.onWindowFocusChanged(this, lifecycleOwner, hasFocus);
    }

    @Override
    public void onViewCreated(LifecycleOwner lifecycleOwner) {
        LifecycleDefaults.onViewCreated(this, lifecycleOwner);
    }

    @Override
    public void onDetach(LifecycleOwner lifecycleOwner) {
        LifecycleDefaults.onDetach(this, lifecycleOwner);
    }

    @Override
    public void onDestroyView(LifecycleOwner lifecycleOwner) {
        LifecycleDefaults.onDestroyView(this, lifecycleOwner);
    }

    @Override
    public void onStop(LifecycleOwner lifecycleOwner) {
        LifecycleDefaults.onStop(this, lifecycleOwner);
    }

    @Override
    public void onRequestPermissionsResult(LifecycleOwner lifecycleOwner, int requestCode, String[] permissions, int[] grantResults) {
        LifecycleDefaults.onRequestPermissionsResult(this, lifecycleOwner, requestCode, permissions, grantResults);
    }

    @Override
    public void onPostCreate(LifecycleOwner lifecycleOwner, Bundle savedInstanceState) {
        LifecycleDefaults.onPostCreate(this, lifecycleOwner, savedInstanceState);
    }

    @Override
    public void onActivityResult(LifecycleOwner lifecycleOwner, int requestCode, int resultCode, Intent data) {
        LifecycleDefaults.onActivityResult(this, lifecycleOwner, requestCode, resultCode, data);
    }

    @Override
    public void onViewStateRestored(LifecycleOwner lifecycleOwner, Bundle savedInstanceState) {
        LifecycleDefaults.onViewStateRestored(this, lifecycleOwner, savedInstanceState);
    }

    @Override
    public void onFinish(LifecycleOwner lifecycleOwner) {
        LifecycleDefaults.onFinish(this, lifecycleOwner);
    }

    @Override
    public void onLifecycleEnd(LifecycleOwner lifecycleOwner) {
        LifecycleDefaults.onLifecycleEnd(this, lifecycleOwner);
    }
}
