/*
 * Runs a fragment-manager callback once the host can accept it. In the foreground the action runs
 * at once. While state is saved, it is retried on the main thread until the state clears or a
 * second passes. Otherwise it waits for the next onResume and starts over. The shared cancelled
 * flag lets setCancelled stop a pending retry or a run triggered by resume.
 */
package app.support;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.fragment.app.FragmentManager;

import com.syvano.core.BgnBaseActivity;
import com.syvano.core.LifecycleCallbacks;

public class DeferredFragmentAction
{
    private final BgnBaseActivity host;
    private final FragmentManager fragmentManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean cancelled = false;

    public DeferredFragmentAction(BgnBaseActivity host)
    {
        this.host = host;
        this.fragmentManager = host.getSupportFragmentManager();
    }

    public void setCancelled(boolean cancelled)
    {
        this.cancelled = cancelled;
    }

    public void runWhenReady(FragmentAction action)
    {
        // Each request clears an earlier cancellation, so setCancelled(true) only affects runs
        // already waiting.
        cancelled = false;
        if (fragmentManager.isDestroyed()) return;
        if (host.isInForeground())
        {
            if (fragmentManager.isStateSaved())
            {
                // Retry on the main thread for up to one second until the fragment manager is ready
                final long startTime = SystemClock.uptimeMillis();
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (fragmentManager.isStateSaved())
                        {
                            // After one second of saved state the retry stops and the action is
                            // dropped without notice.
                            if (SystemClock.uptimeMillis() - startTime < 1_000)
                            {
                                mainHandler.post(this);
                            }
                        }
                        else if (!cancelled)
                        {
                            action.execute(fragmentManager);
                        }
                    }
                });
            }
            else
            {
                action.execute(fragmentManager);
            }
        }
        else
        {
            host.addLifecycleCallbacks(new LifecycleCallbacks<BgnBaseActivity>()
            {
                @Override
                public void onResume(BgnBaseActivity activity)
                {
                    if (!cancelled)
                    {
                        runWhenReady(action);
                    }
                    // The callback removes itself after the first resume, so later resumes do not
                    // repeat the action.
                    activity.removeLifecycleCallbacks(this);
                }

                @Override
                public void onPause(BgnBaseActivity activity)
                {
                    // Pausing drops every pending post on this handler, ending a retry loop in
                    // progress.
                    mainHandler.removeCallbacksAndMessages(null);
                }
            });
        }
    }

    public interface FragmentAction
    {
        void execute(FragmentManager fm);
    }
}
