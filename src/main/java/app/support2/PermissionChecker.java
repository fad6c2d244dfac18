/*
 * Watches for a permission to be granted for an activity and reports the outcome to a Callback.
 * The constructor keeps a soft reference to the activity and dispatches on the permission type. If
 * the permission already holds, a check answers at once. Otherwise it starts a background thread
 * that polls until the permission is granted or the activity is no longer usable, then calls
 * notifyResult. notifyResult clears the activity reference and posts the result through
 * AppUtils.runOnMain.
 */
package app.support2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.provider.Settings;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.List;

public class PermissionChecker {
    
    private PermissionType type;
    
    /**
     * Class name of the constructor intent's component, compared with each task's top activity in
     * the VPN check; stays empty when no component is given.
     */
    private String className = "";
    private String permission;
    
    private Callback listener;
    
    /**
     * Soft, so the checker alone does not keep the activity alive; once it is collected, get()
     * returns null and isActivityUsable reports false.
     */
    private Reference<Activity> activityRef;
    
    private PermissionChecker(Activity activity, Callback listener, String permission, Intent intent, PermissionType type) {
        
        // With a null activity or listener the constructor returns early, leaving the reference
        // and listener unset and dispatching no check.
        if(activity == null || listener == null) {
            Logger.logError("AcmePermissionChecker", "Checking permission is skipped since activity or listener is null.");
            return;
        }
        
        this.activityRef = new SoftReference<>(activity);
        this.permission = permission;
        this.type = type;
        
        if(intent != null && intent.getComponent() != null)
            className = intent.getComponent().getClassName();
        
        this.listener = listener;
    
        dispatchByType();
    }
    
    private void notifyResult(boolean result, Intent intent) {
        
        // Clearing the reference makes later validity checks fail; the intent passed in was built
        // from the activity beforehand, so it is unaffected.
        if (activityRef != null)
            activityRef.clear();
        
        AppUtils.runOnMain(() -> dispatchResult(result, intent));
    }
    
    /**
     * Asks for all running tasks and looks for one whose top activity has the given class name;
     * the VPN check waits while this holds.
     */
    private boolean isActivityOnTop(String className) {
        
        ActivityManager manager;
        List<ActivityManager.RunningTaskInfo> services;
        
        manager = (ActivityManager) activityRef.get().getSystemService(Context.ACTIVITY_SERVICE);
        
        services = manager.getRunningTasks(Integer.MAX_VALUE);
        
        for (ActivityManager.RunningTaskInfo info : services) {
            String serviceClassName = info.topActivity.getClassName() ;
            if (serviceClassName.equals(className)) {
                return true ;
            }
        }
        
        return false;
    }
    
    private boolean isActivityValid() {
        
        boolean isValid = isActivityUsable();
        
        if(!isValid) {
            Logger.logError("AcmePermissionChecker", "Activity is not valid. Returning false.");
        }
        
        return isValid;
    }
    
    /**
     * An activity counts as usable only when it is still referenced and is neither finishing nor
     * destroyed; every check and polling loop stops on this condition.
     */
    private boolean isActivityUsable() {
        return activityRef.get() != null &&
                !activityRef.get().isFinishing() &&
                !activityRef.get().isDestroyed();
    }
    
    private void dispatchResult(boolean result, Intent intent) {
        listener.onResult(result, intent);
    }
    
    private void checkCustomPermission() {
        
        if(!isActivityValid()) {
            notifyResult(false, null);
            return;
        }
        
        // Already granted: report success at once with an intent that targets the activity's own
        // class.
        if(androidx.core.content.ContextCompat.checkSelfPermission(activityRef.get(), permission) == PackageManager.PERMISSION_GRANTED){
            notifyResult(true, new Intent(activityRef.get(), activityRef.get().getClass()));
            return;
        }
        
        // Polls every 100 ms with no time limit; an interrupt is logged and the loop goes on.
        // Reports success if the activity is still usable when the permission holds, and failure
        // otherwise.
        new Thread(new Runnable() {
            @Override
            public void run() {
                
                while (isActivityValid() && androidx.core.content.ContextCompat.checkSelfPermission(activityRef.get(), permission) != PackageManager.PERMISSION_GRANTED) {
                    
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Logger.logErrorWithThrowable("AcmePermissionChecker", "Custom permission listen thread interrupted.", AppUtils.asException(e));
                    }
                }
                
                if(isActivityValid())
                    notifyResult(true,  new Intent(activityRef.get(), activityRef.get().getClass()));
                else
                    notifyResult(false, null);
            }
        }).start();
    }
    
    /**
     * Always builds an overlay checker with an empty permission string; the check starts in the
     * constructor, so no further call is needed.
     */
    public static PermissionChecker create(Activity activity, Callback listener) {
        return new PermissionChecker(activity, listener, "", null, PermissionType.OVERLAY);
    }
    
    private void checkOverlayPermission(){
    
        // Here an unusable activity returns without notifying, so the callback is not called.
        if(!isActivityValid())
            return;
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activityRef.get())) {
            // Below API 23 drawing over other apps is allowed without asking
        
            notifyResult(true, new Intent(activityRef.get(), activityRef.get().getClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            return;
        }
    
        // Polls canDrawOverlays every 100 ms until it is true or the activity is no longer usable;
        // the success intent carries FLAG_ACTIVITY_CLEAR_TOP.
        new Thread(new Runnable() {
            @Override
            public void run() {
            
                while (isActivityValid() && !Settings.canDrawOverlays(activityRef.get())) {
                
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Logger.logErrorWithThrowable("AcmePermissionChecker", "Overlay listen thread interrupted.", AppUtils.asException(e));
                    }
                }
            
                if(isActivityValid())
                    notifyResult(true,  new Intent(activityRef.get(), activityRef.get().getClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                else
                    notifyResult(false, null);
            }
        }).start();
    }
    
    private void checkUsageStatsPermission() {
    
        if(!isActivityValid()) {
            notifyResult(false, null);
            return;
        }
        
        Activity activity = activityRef.get();
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        
        if(appOps == null){
            notifyResult(false, null);
            return;
        }
        
        if (appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), activity.getPackageName()) == AppOpsManager.MODE_ALLOWED){
            notifyResult(true, new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            return;
        }

        // Polls for up to two minutes (1000 * 60 * 2 = 120000 ms) in 100 ms steps, so at most 1200
        // checks; elapsed counts only the sleeps, not the time spent checking.
        new Thread(new Runnable() {
            private int elapsed = 0;

            @Override
            public void run() {
                while (elapsed < 1000 * 60 * 2 && isActivityValid() && appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), activity.getPackageName()) != AppOpsManager.MODE_ALLOWED) {

                    try {
                        Thread.sleep(100);
                        elapsed += 100;
                    } catch (InterruptedException e) {
                        Logger.logErrorWithThrowable("AcmePermissionChecker", "Usage stats listen thread interrupted.", AppUtils.asException(e));
                        // An interrupt ends the thread without any callback.
                        return;
                    }
                }

                // Once elapsed reaches 120000 the result is failure, and the permission is not
                // checked one last time.
                if (elapsed < 1000 * 60 * 2 && isActivityValid())
                    notifyResult(true, new Intent(activityRef.get(), activityRef.get().getClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                else
                    notifyResult(false, null);
            }
        }).start();
    }
    
    private void checkVpnPermission(){
    
        if (!isActivityValid() || Build.VERSION.SDK_INT > 21) {
            // Only API 21 and lower is supported
            notifyResult(false, null);
            return;
        }
    
        new Thread(new Runnable() {
            @Override
            public void run() {
            
                // Waits in 300 ms steps while the intent's component is the top activity of some
                // task, stopping when it is no longer on top or the activity is no longer usable.
                while (isActivityValid() && isActivityOnTop(className)) {
                
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        Logger.logErrorWithThrowable("AcmePermissionChecker", "VPN listen thread interrupted.", AppUtils.asException(e));
                    }
                }
            
                // An unusable activity at this point means no callback is sent.
                if(isActivityValid()) {
                    // prepare() returns null once the VPN permission is granted
                    notifyResult(VpnService.prepare(activityRef.get()) == null,  null);
                }
            }
        }).start();
    }
    
    private void dispatchByType() {
        
        switch (type) {
            case USAGE_STATS:
                checkUsageStatsPermission();
                break;
            case OVERLAY:
                checkOverlayPermission();
                break;
            case VPN:
                checkVpnPermission();
                break;
            case CUSTOM_PERMISSION:
                // An empty permission name reports failure straight to the listener on the calling
                // thread, not through notifyResult.
                if (permission.isEmpty()) {
                    Logger.logWarning("AcmePermissionChecker", "Skipping permission checking since none of the criterias have matched.");
                    listener.onResult(false, null);
                } else {
                    checkCustomPermission();
                }
                break;
        }
    }
    
    /**
     * Success comes with an intent that targets the checked activity's class, and failure with a
     * null intent; the VPN check passes null in both cases.
     */
    public interface Callback {
        void onResult(boolean result, Intent intent);
    }
    
    public enum PermissionType {
        USAGE_STATS,
        OVERLAY,
        VPN,
        CUSTOM_PERMISSION
    }
}
