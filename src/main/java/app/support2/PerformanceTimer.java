/*
 * Measures elapsed time per label in debuggable builds. start records SystemClock.elapsedRealtime
 * under a non-empty label. stop computes the milliseconds since then, passes them to
 * Logger.logVerbose and forgets the label. All callers share one static HashMap of start times.
 */
package app.support2;

import android.os.SystemClock;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class PerformanceTimer {
    
    private static final Map<String, Long> startTimes = new HashMap<>(0);
    
    public static void stop(String context) {
        if (AppUtils.isDebuggable()) {
            if (hasStarted(context)) {
                Logger.logVerbose("AcmePerformanceUtils", context + elapsedSuffix(context));
            } else {
                Logger.logVerbose("AcmePerformanceUtils", context + " not found to show elapsed.");
            }
        }
        // Runs outside the debuggable check, so the label is cleared whether or not it was logged;
        // a second stop on the same label takes the not-found path.
        startTimes.remove(context);
    }
    
    private static String elapsedSuffix(String context) {
        return ", elapsed: " + (SystemClock.elapsedRealtime() - getStartTime(context)) + " ms.";
    }
    
    private static long getStartTime(String context) {
        return AppUtils.getOrDefaultValue(startTimes, context, 0L).longValue();
    }
    
    private static boolean hasStarted(String context) {
        return startTimes.containsKey(context);
    }
    
    private static boolean canTrack(String context) {
        return AppUtils.isDebuggable() && !TextUtils.isEmpty(context);
    }
    
    public static void start(String context) {
        if (canTrack(context)) {
            startTimes.put(context, SystemClock.elapsedRealtime());
            Logger.logVerbose("AcmePerformanceUtils", context + " start");
        }
    }
}
