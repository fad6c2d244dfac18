/*
 * Static wrappers that forward each call to one shared p5.f_2 instance created with the name
 * "VastLog", so every caller, including setLogLevel, goes through the same object.
 */
package vast;

public class VastLog {

    public static final p5.f_2 logger = new p5.f_2("VastLog");

    public static void logMessage(String message) {
        logger.b(message);
    }

    public static void logInfo(String tag, String message) {
        logger.i(tag, message);
    }

    public static void logErrorWithCause(String tag, String message, Throwable throwable) {
        logger.d(tag, message, throwable);
    }

    public static void logError(String tag, Throwable throwable) {
        logger.e(tag, throwable);
    }

    public static void logWarning(String tag, String message) {
        logger.c(tag, message);
    }

    public static void setLogLevel(p5.f_2.a_2 logLevel) {
        logger.j(logLevel);
    }

}
