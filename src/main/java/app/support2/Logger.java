/*
 * Static logging front end over android.util.Log. Each method checks its level against a static
 * threshold, trims the tag to 24 characters through AppUtils.truncate, and writes debug, info,
 * warning or error output. The verbose methods pass the level check but write nothing.
 */
package app.support2;

import android.util.Log;

// Levels: 1 verbose, 2 info, 3 warning, 4 error
public class Logger {
    
    /**
     * Threshold starts at 1, so all four levels pass. isLoggable(n) is true when n is at or above
     * it: with a threshold of 3, only warnings (3) and errors (4) would be written.
     */
    private static int level = 1;
    
    public static void logVerbose(String tag, String message){
        if (isLoggable(1)) {
            // Only the tag is computed, verbose messages are not written
            tagOf(tag);
        }
    }
    
    public static void logVerboseWithThrowable(String tag, String message, Throwable throwable) {
        if (isLoggable(1)) {
            // Only the tag is computed, verbose messages are not written
            tagOf(tag);
        }
    }
    
    /**
     * Debug output shares level 1 with verbose, so it is written whenever a verbose call would
     * pass the check.
     */
    public static void logDebug(String tag, String message) {
        if (isLoggable(1)) {
            Log.d(tagOf(tag), message);
        }
    }
    
    public static void logDebug(String tag, String message, Throwable throwable) {
        if (isLoggable(1)) {
            Log.d(tagOf(tag), message, throwable);
        }
    }
    
    public static void logError(String tag, String message) {
        if (isLoggable(4)){
            Log.e(tagOf(tag), message);
        }
    }
    
    public static void logErrorWithThrowable(String tag, String message, Throwable throwable) {
        if (isLoggable(4)){
            Log.e(tagOf(tag), message, throwable);
        }
    }
    
    private static String tagOf(String tag) {
        return AppUtils.truncate(tag, 24);
    }
    
    public static void logInfo(String tag, String message) {
        if (isLoggable(2)) {
            Log.i(tagOf(tag), message);
        }
    }
    
    static boolean isLoggable(int level) {
        return Logger.level <= level;
    }
    
    public static void logWarning(String tag, String message) {
        if (isLoggable(3)) {
            Log.w(tagOf(tag), message);
        }
    }
    
    public static void logWarningWithThrowable(String tag, String message, Throwable throwable) {
        if (isLoggable(3)) {
            Log.w(tagOf(tag), message, throwable);
        }
    }
}
